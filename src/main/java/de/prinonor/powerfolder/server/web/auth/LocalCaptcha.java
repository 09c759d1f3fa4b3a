/*
 * Issues and checks an image CAPTCHA held in the HTTP session. writeChallenge picks a random
 * six-character code from a reduced alphabet and stores it on the session with its issue time. It
 * then renders the code through renderImage and applyWave into a PNG, with distortion taken from
 * the CaptchaParams preset for the chosen difficulty. verifyAnswer removes both session values
 * before checking anything, so each challenge allows one attempt. It then applies honeypot,
 * format, timing and case-insensitive match checks. isRenderingAvailable probes once whether the
 * bundled font can be drawn and caches the verdict. All randomness comes from one shared
 * SecureRandom.
 */
package de.prinonor.powerfolder.server.web.auth;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontFormatException;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.SecureRandom;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.imageio.ImageIO;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * Self-hosted CAPTCHA challenge for the web login.
 * <p>
 * Letters are drawn one at a time with a random size, color, rotation and
 * shear on a noisy background, then the whole image gets a wave distortion.
 */
public final class LocalCaptcha {

    private static final Logger LOG = Logger.getLogger(LocalCaptcha.class.getName());

    /**
     * Written by writeChallenge, then read and removed by verifyAnswer. The time is a Long in
     * epoch milliseconds.
     */
    public static final String ANSWER_SESSION_KEY = "pf.localcaptcha.answer";
    public static final String TIME_SESSION_KEY = "pf.localcaptcha.time";
    /**
     * Only HONEYPOT_PARAM is read in this class; the submitted answer is passed in by the caller.
     */
    public static final String ANSWER_PARAM = "captcha-answer";
    public static final String HONEYPOT_PARAM = "captcha-hp";

    // Ambiguity-free alphabet (no 0/O/1/I/L).
    private static final char[] ALPHABET = "ABCDEFGHJKMNPQRSTUVWXYZ23456789".toCharArray();
    /**
     * With 31 symbols and 6 positions there are 31^6 = 887,503,681 possible codes.
     */
    public static final int CODE_LENGTH = 6;

    /**
     * Five minutes. Together with MIN_SUBMIT_MILLIS, an answer is accepted from 700 ms to 300,000
     * ms after issue, both bounds inclusive.
     */
    private static final long MAX_AGE_MILLIS = 5 * 60 * 1000L;
    // Answers submitted faster than this are treated as bots.
    private static final long MIN_SUBMIT_MILLIS = 700L;
    /**
     * Checked after trimming and before the comparison. Codes are always 6 characters, so longer
     * input could never match anyway.
     */
    private static final int MAX_ANSWER_LENGTH = 16;

    private static final int IMAGE_WIDTH = 200;
    private static final int IMAGE_HEIGHT = 70;

    // Font bundled on the classpath.
    private static final String FONT_PATH = "fonts/DejaVuSans-Bold.ttf";
    /**
     * Loaded once when the class initialises. It is null when the resource is missing or
     * unreadable, which makes sizedFont fall back and isRenderingAvailable report false.
     */
    private static final Font FONT = loadBundledFont();

    /**
     * One instance serves all threads; SecureRandom supports concurrent use.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    /** Cached {@link #isRenderingAvailable()} result. */
    private static volatile Boolean renderingAvailable;

    private LocalCaptcha() {
    }

    /**
     * Load the bundled font from the thread context class loader or from this
     * class's class loader.
     */
    private static Font loadBundledFont() {
        // The thread context loader is tried before this class's loader, and a null loader is
        // skipped.
        ClassLoader context = Thread.currentThread().getContextClassLoader();
        ClassLoader[] loaders = {context, LocalCaptcha.class.getClassLoader()};
        for (ClassLoader loader : loaders) {
            if (loader == null) {
                continue;
            }
            try (InputStream in = loader.getResourceAsStream(FONT_PATH)) {
                if (in != null) {
                    return Font.createFont(Font.TRUETYPE_FONT, in);
                }
            } catch (IOException | FontFormatException e) {
                // A read or format failure returns null at once, without trying the remaining
                // loader.
                LOG.log(Level.WARNING, "Could not load the bundled CAPTCHA font " + FONT_PATH, e);
                return null;
            }
        }
        LOG.warning("Bundled CAPTCHA font " + FONT_PATH + " was not found on the classpath.");
        return null;
    }

    /**
     * @param size the desired point size.
     * @return the bundled font scaled to {@code size}, or a bold logical font
     * if the bundled one is unavailable.
     */
    private static Font sizedFont(float size) {
        if (FONT != null) {
            return FONT.deriveFont(size);
        }
        // The fallback rounds the float size to an int point size, e.g. 33.0 becomes 33.
        return new Font("SansSerif", Font.BOLD, Math.round(size));
    }

    /**
     * Renders a letter with the bundled font to a throwaway image once and
     * caches the result.
     *
     * @return whether this JVM can render the CAPTCHA at all.
     */
    public static boolean isRenderingAvailable() {
        // Concurrent first calls may each run the probe; the volatile write makes the stored
        // verdict visible to later calls.
        Boolean cached = renderingAvailable;
        if (cached != null) {
            return cached;
        }
        boolean verdict;
        if (FONT == null) {
            verdict = false;
        } else {
            // Catching Throwable also turns errors raised by missing font or graphics support into
            // a cached false instead of propagating them.
            try {
                Graphics2D g = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB).createGraphics();
                try {
                    g.setFont(FONT.deriveFont(8f));
                    g.drawString("A", 0, 7);
                } finally {
                    g.dispose();
                }
                verdict = true;
            } catch (Throwable t) {
                LOG.log(Level.WARNING, "The local CAPTCHA cannot render even with the bundled font;"
                        + " this server's Java2D text rendering is unavailable.", t);
                verdict = false;
            }
        }
        renderingAvailable = verdict;
        return verdict;
    }

    /** Tunable rendering knobs, derived from {@link CaptchaDifficulty}. */
    private static final class CaptchaParams {
        final double rotationRange;     // total +- rotation, radians (randomised per letter)
        final double shearRange;        // total +- shear (randomised per letter)
        final double spacingBase;       // widen letter spacing (0 = even slots)
        final double spacingJitter;     // per-letter spacing randomness
        /**
         * Count of single-pixel dots scattered over the whole canvas.
         */
        final int noiseDots;
        final int lineCount;
        final int arcCount;             // thicker curved arcs
        final int waveCount;            // number of sine lines over the text (0..2)
        /**
         * Sizes run from 30 to 29 + fontVariance, e.g. 30 to 35 for EASY; a value of 0 or 1 gives
         * a fixed 30.
         */
        final int fontVariance;         // size randomness added on top of the 30pt base
        /**
         * drawY spans 47 - yJitter/2 to 47 + yJitter - 1 - yJitter/2, e.g. 43 to 50 for yJitter 8.
         */
        final int yJitter;
        final double distortBase;       // background wave amplitude, base px
        final double distortRange;      // background wave amplitude, randomness px

        /**
         * paramsFor passes bare literals, so the argument order here must stay in step with those
         * calls.
         */
        CaptchaParams(double rotationRange, double shearRange, double spacingBase,
                      double spacingJitter, int noiseDots, int lineCount, int arcCount,
                      int waveCount, int fontVariance, int yJitter, double distortBase,
                      double distortRange) {
            this.rotationRange = rotationRange;
            this.shearRange = shearRange;
            this.spacingBase = spacingBase;
            this.spacingJitter = spacingJitter;
            this.noiseDots = noiseDots;
            this.lineCount = lineCount;
            this.arcCount = arcCount;
            this.waveCount = waveCount;
            this.fontVariance = fontVariance;
            this.yJitter = yJitter;
            this.distortBase = distortBase;
            this.distortRange = distortRange;
        }
    }

    public enum CaptchaDifficulty {
        EASY, MEDIUM, HARD;

        /** @return the difficulty from a config string; anything unrecognised -> MEDIUM. */
        public static CaptchaDifficulty parse(String value) {
            if (value == null) {
                return MEDIUM;
            }
            // Trimming and lowercasing make " Hard " and "HARD" both map to HARD.
            switch (value.trim().toLowerCase()) {
                case "easy":
                    return EASY;
                case "hard":
                    return HARD;
                default:
                    return MEDIUM;
            }
        }
    }

    private static CaptchaParams paramsFor(CaptchaDifficulty difficulty) {
        switch (difficulty) {
            // EASY - little rotation/shear, even letter slots, light noise.
            case EASY:
                // spacingBase 0 turns off widened spacing, so the six letters sit in even 30 px
                // slots.
                return new CaptchaParams(0.28, 0.10, 0.0, 0.0, 150, 2, 0, 1, 6, 6, 0.7, 1.2);
            // HARD - heavier rotation/shear/jitter + dense noise + arcs.
            case HARD:
                // Each HARD letter rotates up to ±0.35 rad and shears up to ±0.16. Sizes run 30 to
                // 39, and the canvas wave amplitude is 1.8 to 3.6 px.
                return new CaptchaParams(0.70, 0.32, 0.70, 0.15, 380, 3, 2, 1, 10, 12, 1.8, 1.8);
            // MEDIUM (default) - moderate tilt + two wave lines.
            case MEDIUM:
            default:
                // Each MEDIUM letter advances by its glyph width times 0.82 to 0.92, and waveCount
                // 2 draws both sine lines.
                return new CaptchaParams(0.50, 0.20, 0.82, 0.10, 280, 3, 0, 2, 8, 8, 1.3, 1.3);
        }
    }

    /**
     * Generate a fresh challenge: store the answer on the session and write the
     * PNG to {@code out}.
     *
     * @param request    the login request (a session is created/kept).
     * @param out        output stream of the image.
     * @param difficulty how hard to make the challenge.
     * @throws IOException if writing the image fails.
     */
    public static void writeChallenge(HttpServletRequest request, OutputStream out,
                                      CaptchaDifficulty difficulty) throws IOException {
        // Each call replaces any earlier answer and restarts the timer, so only the most recently
        // fetched image can be answered.
        String answer = generateCode();

        // true creates the session when needed; verifyAnswer must later find the answer on this
        // same session.
        HttpSession session = request.getSession(true);
        session.setAttribute(ANSWER_SESSION_KEY, answer);
        session.setAttribute(TIME_SESSION_KEY, System.currentTimeMillis());

        CaptchaParams params = paramsFor(difficulty);

        BufferedImage image = renderImage(answer, params);
        ImageIO.write(image, "png", out);
    }

    /**
     * Verify a submitted answer against the active session challenge.
     * <p>
     * The challenge is one-shot: it is consumed (removed) on every verification
     * attempt, so a code can never be reused.
     *
     * @param request   the login request carrying the session.
     * @param submitted the user's typed answer.
     * @return {@code true} if the answer is correct and fresh.
     */
    public static boolean verifyAnswer(HttpServletRequest request, String submitted) {
        // With no session, no challenge can have been issued to this client.
        String client = request.getRemoteAddr();
        HttpSession session = request.getSession(false);
        if (session == null) {
            LOG.info("Local CAPTCHA rejected: no HTTP session (cookies/session lost?) from " + client);
            return false;
        }

        // Both values are read before removal, so the checks below still have them after the
        // session drops them.
        Object expected = session.getAttribute(ANSWER_SESSION_KEY);
        Object issuedAt = session.getAttribute(TIME_SESSION_KEY);
        // Consume first - one shot, whatever the outcome.
        session.removeAttribute(ANSWER_SESSION_KEY);
        session.removeAttribute(TIME_SESSION_KEY);

        // Honeypot: hidden field that must stay empty.
        String honeypot = request.getParameter(HONEYPOT_PARAM);
        // This runs before the active-challenge check, so a filled honeypot is rejected even when
        // no challenge exists. A whitespace-only value counts as empty.
        if (honeypot != null && !honeypot.trim().isEmpty()) {
            LOG.warning("Local CAPTCHA rejected: honeypot filled (likely bot) from " + client);
            return false;
        }

        if (expected == null || issuedAt == null) {
            LOG.info("Local CAPTCHA rejected: no active challenge - the image was not requested,"
                    + " or the session was lost/expired - from " + client);
            return false;
        }
        if (submitted == null || submitted.trim().isEmpty()) {
            LOG.fine("Local CAPTCHA rejected: empty answer from " + client);
            return false;
        }

        String answer = submitted.trim();
        // Only ASCII letters and digits pass, so "AB C12" or non-Latin letters fail here. The
        // length limit applies after trimming.
        if (answer.length() > MAX_ANSWER_LENGTH || !answer.chars().allMatch(LocalCaptcha::isAlphanumeric)) {
            LOG.fine("Local CAPTCHA rejected: malformed answer from " + client);
            return false;
        }

        // The cast relies on writeChallenge storing a Long. Example: issued at 1,000,000 and
        // checked at 1,000,500 gives 500 ms, which is rejected as too fast.
        long elapsed = System.currentTimeMillis() - (Long) issuedAt;
        if (elapsed < MIN_SUBMIT_MILLIS) {
            LOG.warning("Local CAPTCHA rejected: submitted too fast (" + elapsed
                    + " ms, likely bot) from " + client);
            return false;
        }
        // Example: 300,001 ms fails, while exactly 300,000 ms still passes.
        if (elapsed > MAX_AGE_MILLIS) {
            LOG.info("Local CAPTCHA rejected: challenge expired (" + elapsed
                    + " ms old) from " + client);
            return false;
        }

        // The match ignores case, so "ab3kx9" matches a stored "AB3KX9".
        boolean match = expected.toString().equalsIgnoreCase(answer);
        if (!match) {
            // Only the lengths are logged, never the codes.
            LOG.fine("Local CAPTCHA rejected: wrong answer from " + client
                    + " - expectedLength=" + expected.toString().length()
                    + " submittedLength=" + answer.length()
                    + " age=" + elapsed + "ms");
            return false;
        }
        LOG.fine("Local CAPTCHA answer passed for " + client + " - age=" + elapsed + "ms");
        return true;
    }

    private static boolean isAlphanumeric(int c) {
        return (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z') || (c >= '0' && c <= '9');
    }

    /**
     * Each position is drawn independently and uniformly from the 31 symbols.
     */
    private static String generateCode() {
        StringBuilder sb = new StringBuilder(CODE_LENGTH);
        for (int i = 0; i < CODE_LENGTH; i++) {
            sb.append(ALPHABET[RANDOM.nextInt(ALPHABET.length)]);
        }
        return sb.toString();
    }

    /** Render the text + distortions onto one canvas, read back as a BufferedImage. */
    private static BufferedImage renderImage(String code, CaptchaParams params) {
        // Drawing order: background, dots and lines first, then the letters, then arcs and sine
        // lines on top. The whole-canvas wave comes last, so it bends text and noise together.
        BufferedImage image = new BufferedImage(IMAGE_WIDTH, IMAGE_HEIGHT, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);

        // Background: random light grey.
        g.setColor(new Color(235 + RANDOM.nextInt(20), 235 + RANDOM.nextInt(20), 235 + RANDOM.nextInt(20)));
        // Each background channel is 235 to 254, chosen separately, so the grey can carry a slight
        // tint.
        g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_HEIGHT);

        // Faint noise dots.
        for (int i = 0; i < params.noiseDots; i++) {
            g.setColor(randomGray(170, 230));
            g.fillRect(RANDOM.nextInt(IMAGE_WIDTH), RANDOM.nextInt(IMAGE_HEIGHT), 1, 1);
        }
        // A few faint straight lines.
        for (int i = 0; i < params.lineCount; i++) {
            g.setColor(randomGray(170, 210));
            g.drawLine(RANDOM.nextInt(IMAGE_WIDTH), RANDOM.nextInt(IMAGE_HEIGHT),
                    RANDOM.nextInt(IMAGE_WIDTH), RANDOM.nextInt(IMAGE_HEIGHT));
        }

        int charCount = code.length();
        boolean withSpacing = params.spacingBase > 0;
        // With 6 letters the slot is 30 px, so even-slot letters start near x = 12, 42, …, 162,
        // plus -2 to +1 px of jitter.
        int slot = 180 / charCount; // even slot when not widening spacing
        // Starting x for widened spacing is 12 to 15.
        double baseX = 12 + RANDOM.nextInt(4);
        double x = baseX;
        for (int i = 0; i < charCount; i++) {
            // nextInt needs a positive bound; Math.max keeps a variance of 0 valid and yields a
            // fixed 30 pt.
            Font font = sizedFont(30 + RANDOM.nextInt(Math.max(1, params.fontVariance)));
            g.setFont(font);
            g.setColor(randomColor());

            // Saving and restoring the transform stops each letter's rotation and shear from
            // piling onto the next letter.
            AffineTransform saved = g.getTransform();
            int drawX = withSpacing ? (int) Math.round(x) : 12 + i * slot + RANDOM.nextInt(4) - 2;
            // Example: with yJitter 12, drawY falls between 41 and 52.
            int drawY = 47 + RANDOM.nextInt(Math.max(1, params.yJitter)) - params.yJitter / 2;
            // Rotate + shear each letter around its drawing position.
            double rotation = (RANDOM.nextDouble() - 0.5) * params.rotationRange;
            double shear = (RANDOM.nextDouble() - 0.5) * params.shearRange;
            g.rotate(rotation, drawX, drawY);
            // The shear acts about the origin rather than the drawing point, so it also shifts the
            // letter sideways by about shear × drawY, e.g. 0.1 × 47 ≈ 5 px.
            g.shear(shear, 0.0);
            g.drawString(String.valueOf(code.charAt(i)), drawX, drawY);
            g.setTransform(saved);

            if (withSpacing) {
                // Advance by the glyph's width times a widening factor.
                double w = g.getFontMetrics(font).charWidth(code.charAt(i));
                x += w * (params.spacingBase + RANDOM.nextDouble() * params.spacingJitter);
            }
        }

        // Thicker curved arcs crossing the text.
        for (int i = 0; i < params.arcCount; i++) {
            // The wavelength argument divides x, so one full period spans 2π times it: about 163
            // to 289 px, roughly one curve across the 200 px canvas.
            drawWaveLine(g, 0.38f, randomColor(),
                    4.0 + RANDOM.nextDouble() * 4.0,       // amplitude
                    26.0 + RANDOM.nextDouble() * 20.0,     // wavelength
                    RANDOM.nextDouble() * Math.PI * 2);    // phase
        }
        // Low-alpha sine lines drawn on top of the text; count depends on the
        // difficulty (params.waveCount).
        if (params.waveCount >= 2) {
            // Periods here are about 138 px for 22 and 100 px for 16. These draw only when
            // waveCount is at least 2 or 1.
            drawWaveLine(g, 0.28f, randomGray(120, 170), 4.0, 22.0, RANDOM.nextDouble() * Math.PI * 2);
        }
        if (params.waveCount >= 1) {
            drawWaveLine(g, 0.15f, randomGray(140, 190), 4.0, 16.0, RANDOM.nextDouble() * Math.PI);
        }

        // The graphics context is disposed before applyWave, which reads the pixels directly
        // rather than through g.
        g.dispose();

        // Wave distortion of the whole canvas.
        return applyWave(image, params);
    }

    /**
     * Distort the canvas by sampling it with a sine offset into a fresh image.
     * Pixels sampled from outside the source become light grey.
     */
    private static BufferedImage applyWave(BufferedImage src, CaptchaParams params) {
        int w = src.getWidth();
        int h = src.getHeight();
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        double ampX = params.distortBase + RANDOM.nextDouble() * params.distortRange;
        double ampY = params.distortBase + RANDOM.nextDouble() * params.distortRange;
        // The frequency values divide the coordinate, giving periods of about 126 to 201 px.
        double freqX = 20.0 + RANDOM.nextDouble() * 12.0;
        double freqY = 20.0 + RANDOM.nextDouble() * 12.0;
        double phase1 = RANDOM.nextDouble() * Math.PI * 2;
        double phase2 = RANDOM.nextDouble() * Math.PI * 2;
        int bg = new Color(240, 240, 240).getRGB();
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Each output pixel samples the source shifted horizontally by a sine of its row
                // and vertically by a sine of its column; with ampX 2, a row reads from up to 2 px
                // left or right. Samples that fall outside the source take the bg grey.
                int sx = (int) Math.round(x + ampX * Math.sin(y / freqX + phase1));
                int sy = (int) Math.round(y + ampY * Math.sin(x / freqY + phase2));
                if (sx >= 0 && sx < w && sy >= 0 && sy < h) {
                    out.setRGB(x, y, src.getRGB(sx, sy));
                } else {
                    out.setRGB(x, y, bg);
                }
            }
        }
        return out;
    }

    /** Draw one translucent sine line across the canvas, then reset to opaque drawing. */
    private static void drawWaveLine(Graphics2D g, float alpha, Color color, double amplitude,
                                     double wavelength, double phaseOffset) {
        // Lines are blended with SRC_OVER at the given alpha. The reset at the end sets an opaque
        // composite rather than restoring whatever was set before.
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha));
        g.setColor(color);
        double centerY = IMAGE_HEIGHT / 2.0;
        // The first segment starts on the centre line and at x = -1, so for a nonzero phase it
        // runs from the centre to the first sine point.
        int prevY = (int) centerY;
        for (int x = 0; x < IMAGE_WIDTH; x++) {
            int y = (int) (centerY + Math.sin(x / wavelength + phaseOffset) * amplitude);
            g.drawLine(x - 1, prevY, x, y);
            prevY = y;
        }
        g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, 1.0f));
    }

    private static Color randomGray(int min, int max) {
        // Values run from min to max - 1, e.g. randomGray(170, 230) gives 170 to 229; Math.max
        // keeps equal bounds valid.
        int v = min + RANDOM.nextInt(Math.max(1, max - min));
        return new Color(v, v, v);
    }

    private static Color randomColor() {
        // Each channel is 0 to 89, so letters and arcs stay dark against the 235+ background.
        return new Color(RANDOM.nextInt(90), RANDOM.nextInt(90), RANDOM.nextInt(90));
    }
}
