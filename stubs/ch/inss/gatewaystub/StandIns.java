/*
 * Stand-in for the AI gateway's models: language model, speech recognition, translation and image
 * rendering are plain computations on the request (no model behind them). Used by GatewayStub.
 */
package ch.inss.gatewaystub;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.stream.Collectors;

import javax.imageio.ImageIO;

final class StandIns {

    private static final String[] SYLLABLES =
            {"ba", "de", "fi", "go", "ku", "la", "me", "ni", "no", "pa", "re", "si", "ta", "vo", "xe", "zu"};

    private StandIns() {}

    static List<String> words(String text) {
        return Arrays.stream(text.toLowerCase().split("[^\\p{L}\\p{N}_]+"))
                .filter(w -> w.length() > 3).collect(Collectors.toList());
    }

    /** The most frequent words of the text, most frequent first. */
    static List<String> keywords(String text, int max) {
        Map<String, Integer> counts = new LinkedHashMap<>();
        for (String w : words(text)) counts.merge(w, 1, Integer::sum);
        return counts.entrySet().stream().sorted((a, b) -> b.getValue() - a.getValue())
                .limit(max).map(Map.Entry::getKey).collect(Collectors.toList());
    }

    static String reverseWords(String text) {
        List<String> parts = Arrays.asList(text.trim().split("\\s+"));
        Collections.reverse(parts);
        return String.join(" ", parts);
    }

    static String chat(String message, int turn) {
        return "Turn " + turn + ": you wrote " + message.trim().split("\\s+").length + " words ("
                + message.length() + " characters). Key words: " + String.join(", ", keywords(message, 4))
                + ". Read backwards: " + reverseWords(message);
    }

    static String dev(String message) {
        StringBuilder name = new StringBuilder("handle");
        for (String w : keywords(message, 3)) name.append(Character.toUpperCase(w.charAt(0))).append(w.substring(1));
        return "Outline for your request:\n```kotlin\nfun " + name + "() {\n    // " + message.trim().replace("\n", " ")
                + "\n}\n```\nIt touches " + words(message).size() + " terms.";
    }

    /** Splits text into records of at most 60 words, never across a blank line. */
    static List<String> chunks(String text) {
        List<String> out = new ArrayList<>();
        for (String para : text.split("\\n\\s*\\n")) {
            String[] ws = para.trim().split("\\s+");
            for (int i = 0; i < ws.length && !ws[0].isEmpty(); i += 60) {
                out.add(String.join(" ", Arrays.copyOfRange(ws, i, Math.min(ws.length, i + 60))));
            }
        }
        return out;
    }

    static String summarize(String text) {
        String[] sentences = text.trim().split("(?<=[.!?])\\s+");
        String s = sentences.length > 2 ? sentences[0] + " … " + sentences[sentences.length - 1]
                : String.join(" ", sentences);
        return s.length() > 300 ? s.substring(0, 300) + "…" : s;
    }

    static String taskAnswer(String title, String input) {
        return "Result for \"" + title + "\": the input has " + words(input).size() + " terms in "
                + input.trim().split("(?<=[.!?])\\s+").length + " sentences. Main points: "
                + String.join(", ", keywords(input, 5)) + ".\n\n" + summarize(input);
    }

    /** Words made from the audio's SHA-256, one word per 3,000 bytes (1..30). */
    static String transcribe(byte[] audio) {
        byte[] d = sha256(audio);
        int count = Math.max(1, Math.min(30, audio.length / 3000));
        StringBuilder sb = new StringBuilder();
        for (int i = 0, k = 0; i < count; i++) {
            if (i > 0) sb.append(' ');
            int syllables = 2 + (d[k % d.length] & 1);
            for (int s = 0; s < syllables; s++) {
                if (++k % d.length == 0) d = sha256(d);
                sb.append(SYLLABLES[d[k % d.length] & 0x0F]);
            }
        }
        sb.setCharAt(0, Character.toUpperCase(sb.charAt(0)));
        return sb.append('.').toString();
    }

    static String detectLanguage(String text) {
        if (text.matches("(?s).*[äöüßÄÖÜ].*")) return "de";
        if (text.matches("(?s).*[éèêàçù].*")) return "fr";
        if (text.matches("(?s).*[ñ¿¡].*")) return "es";
        return "en";
    }

    /** A PNG whose colours and shapes follow the prompt's hash, the seed and the steps. */
    static byte[] image(String prompt, long seed, int steps, int width, int height) throws IOException {
        Random rnd = new Random(Arrays.hashCode(sha256(prompt.getBytes(StandardCharsets.UTF_8))) * 31L + seed);
        Color a = new Color(rnd.nextInt(0x1000000)), b = new Color(rnd.nextInt(0x1000000));
        BufferedImage img = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = img.createGraphics();
        g.setPaint(new GradientPaint(0, 0, a, width, height, b));
        g.fillRect(0, 0, width, height);
        for (int i = 0; i < Math.max(1, Math.min(steps, 50)); i++) {
            g.setColor(new Color(rnd.nextInt(0x1000000) | 0x40000000, true));
            int r = 1 + rnd.nextInt(Math.max(1, Math.min(width, height) / 3));
            g.fillOval(rnd.nextInt(width) - r, rnd.nextInt(height) - r, 2 * r, 2 * r);
        }
        g.dispose();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(img, "png", out);
        return out.toByteArray();
    }

    static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
