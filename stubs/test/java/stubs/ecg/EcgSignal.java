// Stands in for a person wearing the patch: a generated ECG for the patch stand-in and the tests.
package stubs.ecg;

/**
 * A generated ECG in the patch's units (4.8828 uV, 205 to a mV): a regular rhythm of P, QRS and T
 * waves, for the host's runs and the tests in place of a person wearing the patch.
 */
public final class EcgSignal {
    private EcgSignal() {
    }

    /** seconds of a rhythm at bpm sampled at fs; the first R wave falls half an R-R interval in */
    public static short[] generate(int fs, int bpm, int seconds) {
        short[] s = new short[fs * seconds];
        double rr = 60.0 / bpm, q = Math.sqrt(rr);
        for (double r = rr / 2; r < seconds; r += rr) {
            for (int i = Math.max(0, (int) ((r - 0.5) * fs)); i < Math.min(s.length, (int) ((r + 0.7) * fs)); i++) {
                double t = (double) i / fs - r;
                s[i] += (short) Math.round(205 * (0.15 * g(t + 0.2 * q, 0.025) - 0.1 * g(t + 0.03, 0.01)
                        + 1.2 * g(t, 0.012) - 0.25 * g(t - 0.03, 0.01) + 0.3 * g(t - 0.3 * q, 0.05)));
            }
        }
        return s;
    }

    private static double g(double t, double sigma) {
        return Math.exp(-t * t / (2 * sigma * sigma));
    }

    /** The patch's byte form: 2 bytes a sample, quality and pace bits clear, 12-bit two's complement. */
    public static byte[] toPatchBytes(short[] samples) {
        byte[] b = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            b[2 * i] = (byte) ((samples[i] >> 8) & 0x0F);
            b[2 * i + 1] = (byte) samples[i];
        }
        return b;
    }
}
