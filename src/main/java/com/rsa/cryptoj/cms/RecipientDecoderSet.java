/*
 * Adds nothing to RecipientInfoBuilder; all of its behavior is inherited.
 */
package com.rsa.cryptoj.cms;

public class RecipientDecoderSet extends RecipientInfoBuilder {
}
