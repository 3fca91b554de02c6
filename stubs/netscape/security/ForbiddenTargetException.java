// Stand-in for the Netscape browser's Java security API: thrown when a privilege is refused.
// Not a SecurityException, as in the browser (callers catch both). The stand-in never throws it.
package netscape.security;

public class ForbiddenTargetException extends RuntimeException {
    public ForbiddenTargetException() {
    }

    public ForbiddenTargetException(String s) {
        super(s);
    }
}
