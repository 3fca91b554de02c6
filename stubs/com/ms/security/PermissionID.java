// Stand-in for the Microsoft browser VM's Java security API: the permissions the applet asks for.
package com.ms.security;

public class PermissionID {
    public static final PermissionID NETIO = new PermissionID();
    public static final PermissionID FILEIO = new PermissionID();
}
