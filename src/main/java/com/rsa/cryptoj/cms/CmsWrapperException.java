/*
 * CMS exception whose Throwable constructor keeps only the cause's message text, not the cause
 * itself.
 */
package com.rsa.cryptoj.cms;

import com.rsa.jsafe.cms.CMSException;

public class CmsWrapperException extends CMSException {
	private static final long serialVersionUID = 3385248641681902536L;

	public CmsWrapperException() {
	}

	public CmsWrapperException(String ex){
		super(ex);
	}
	
	public CmsWrapperException(Throwable ex){
		super(ex.getMessage());
	}
}
