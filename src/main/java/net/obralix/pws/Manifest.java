/*
 * Holds the C2D_MESSAGE permission name as a string constant.
 */
package net.obralix.pws;

public final class Manifest
{
    public static final class permission
    {
        public static final String C2D_MESSAGE = "net.obralix.obralix.permission.C2D_MESSAGE";
    }
}
