// Stand-in for the Netscape browser's Java security API, which no package registry serves.
// The browser that hosted the applet asked the user for these privileges; here every privilege is granted.
package netscape.security;

public class PrivilegeManager {
    public static void enablePrivilege(String target) {
    }
}
