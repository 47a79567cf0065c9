/* Stand-in for Android's desugared j$.util.Base64: hands on to java.util.Base64. */
package j$.util;

public final class Base64 {
    private Base64() {
    }

    public static Encoder getEncoder() {
        return new Encoder(java.util.Base64.getEncoder());
    }

    public static final class Encoder {
        private final java.util.Base64.Encoder delegate;

        Encoder(java.util.Base64.Encoder delegate) {
            this.delegate = delegate;
        }

        public byte[] encode(byte[] src) {
            return delegate.encode(src);
        }
    }
}
