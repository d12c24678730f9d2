// Stand-in for the floating-window library's window flags (wei.mark.standout, not served here):
// the constants WindowPlayer ORs into StandOutWindow.d(id), each a distinct bit. The stand-in
// keeps them but does not act on them.
package wei.mark.standout.a;

public class a {
    public static final int f = 1 << 5;
    public static final int h = 1 << 7;
    public static final int j = 1 << 9;
    public static final int l = 1 << 11;
    public static final int n = 1 << 13;
}
