// Stand-in for the Microsoft browser VM's Java security API, which no package registry serves.
// The browser checked the applet's permissions here; the stand-in grants every permission.
package com.ms.security;

public class PolicyEngine {
    public static void assertPermission(PermissionID id) {
    }
}
