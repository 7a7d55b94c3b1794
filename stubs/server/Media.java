/*
 * Part of the local replacement server (see StubServer.java): the made-up media files of the
 * sample guide and the image resize proxy.
 *
 * http://media.tourguide.example (a host of this sample data, not of the app):
 *   /img/<name>.jpg|png[?w=&h=]  an image drawn from its name (jpg: a landscape, png: a pictogram)
 *   /audio/<name>.wav            a short tone
 *   /doc/<name>.pdf              a one-page PDF
 *   /web/<name>.html             a page of data/pages.json
 *   /uploads/<file>              pictures and audio comments posted by the app (kept in memory)
 * http://api.tourism-system.com/resize/<crop|clip>/<w>/<h>/<quality>/<B64URL(url)>/image.<jpg|png>
 *   fetches the original over HTTP (this server, through the hosts file) and resizes it: crop
 *   fills w x h and cuts the longer side evenly, clip fits the image inside w x h.
 */

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.MemoryCacheImageOutputStream;

/**
 * Answers two kinds of path. serveFile matches FILE and builds the answer from the name alone: a
 * scene or pictogram sized by the w and h fields, a tone, a pdf, or a pages.json entry. It can
 * also return the bytes that store kept in mUploads under a counter-numbered name. resize decodes
 * the original URL from the path, fetches it and decodes it with ImageIO, then scales it through
 * crop or clip, both of which use draw. The result goes through encode, whose JPEG branch first
 * flattens any transparency onto white.
 */
final class Media {

    static final String HOST = "media.tourguide.example";

    private static final Pattern FILE = Pattern.compile("^/(img|audio|doc|web|uploads)/([A-Za-z0-9_.-]+)\\.(\\w+)$");
    private static final Pattern RESIZE = Pattern.compile("^/resize/(crop|clip)/(\\d+)/(\\d+)/(\\d+)/([^/]+)/image\\.(jpg|png)$");

    private final Map<String, Object> mPages;
    private final Map<String, byte[]> mUploads = new ConcurrentHashMap<>();
    private final AtomicInteger mUploadCount = new AtomicInteger();

    Media(File dir) throws Exception {
        mPages = Json.obj(Json.parse(Files.readString(new File(dir, "pages.json").toPath(), StandardCharsets.UTF_8)));
    }

    /** Keeps a posted file and returns its URL. */
    String store(byte[] bytes, String extension) {
        String name = "upload-" + mUploadCount.incrementAndGet() + "." + extension;
        mUploads.put(name, bytes);
        return "http://" + HOST + "/uploads/" + name;
    }

    void serveFile(StubServer.Request request) throws Exception {
        Matcher m = FILE.matcher(request.exchange.getRequestURI().getPath());
        String kind = m.matches() ? m.group(1) : "";
        String name = m.matches() ? m.group(2) : "";
        String extension = m.matches() ? m.group(3) : "";
        if (kind.equals("img") && (extension.equals("jpg") || extension.equals("png"))) {
            boolean png = extension.equals("png");
            int w = (int) size(request.field("w"), png ? 128 : 800);
            int h = (int) size(request.field("h"), png ? 128 : 600);
            BufferedImage image = png ? pictogram(name, w, h) : scene(name, w, h);
            request.send(200, png ? "image/png" : "image/jpeg", encode(image, extension, 0.85f));
        } else if (kind.equals("audio") && extension.equals("wav")) {
            request.send(200, "audio/wav", tone(name));
        } else if (kind.equals("doc") && extension.equals("pdf")) {
            request.send(200, "application/pdf", pdf(title(name)));
        } else if (kind.equals("web") && extension.equals("html") && mPages.containsKey(name)) {
            Map<String, Object> page = Json.obj(mPages.get(name));
            String html = "<!DOCTYPE html><html><head><meta charset=\"utf-8\">"
                    + "<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\"><title>" + page.get("title")
                    + "</title><style>body{font-family:sans-serif;margin:12px;color:#333}h1{font-size:1.3em;color:#1E6FB8}"
                    + "</style></head><body>" + page.get("body") + "</body></html>";
            request.send(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
        } else if (kind.equals("uploads") && mUploads.containsKey(name + "." + extension)) {
            String type = extension.equals("jpg") ? "image/jpeg"
                    : extension.equals("aif") ? "audio/x-aiff" : "application/octet-stream";
            request.send(200, type, mUploads.get(name + "." + extension));
        } else {
            request.text(404, "no such file");
        }
    }

    void resize(StubServer.Request request) throws Exception {
        Matcher m = RESIZE.matcher(request.exchange.getRequestURI().getPath());
        if (!m.matches()) {
            request.text(404, "expected /resize/<crop|clip>/<w>/<h>/<quality>/<B64URL(url)>/image.<jpg|png>");
            return;
        }
        int w = Integer.parseInt(m.group(2));
        int h = Integer.parseInt(m.group(3));
        String url = StubServer.b64Text(m.group(5));
        BufferedImage original;
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setConnectTimeout(5000);
            connection.setReadTimeout(10000);
            if (connection.getResponseCode() != 200) {
                request.text(404, "original " + url + " answered " + connection.getResponseCode());
                return;
            }
            try (InputStream in = connection.getInputStream()) {
                original = ImageIO.read(new ByteArrayInputStream(in.readAllBytes()));
            }
        } catch (Exception e) {
            request.text(404, "original " + url + " not found: " + e);
            return;
        }
        if (original == null || w <= 0 || h <= 0) {
            request.text(415, "not an image or empty size: " + url);
            return;
        }
        BufferedImage resized = m.group(1).equals("crop") ? crop(original, w, h) : clip(original, w, h);
        boolean png = m.group(6).equals("png");
        request.send(200, png ? "image/png" : "image/jpeg", encode(resized, m.group(6), Integer.parseInt(m.group(4)) / 100f));
    }

    /** Scales to cover w x h, then cuts the longer side evenly at both ends. */
    private static BufferedImage crop(BufferedImage src, int w, int h) {
        double scale = Math.max(w / (double) src.getWidth(), h / (double) src.getHeight());
        int sw = (int) Math.round(w / scale);
        int sh = (int) Math.round(h / scale);
        int x = (src.getWidth() - sw) / 2;
        int y = (src.getHeight() - sh) / 2;
        return draw(src, w, h, x, y, x + sw, y + sh);
    }

    /** Scales to fit inside w x h, keeping the aspect ratio. */
    private static BufferedImage clip(BufferedImage src, int w, int h) {
        double scale = Math.min(w / (double) src.getWidth(), h / (double) src.getHeight());
        int tw = Math.max(1, (int) Math.round(src.getWidth() * scale));
        int th = Math.max(1, (int) Math.round(src.getHeight() * scale));
        return draw(src, tw, th, 0, 0, src.getWidth(), src.getHeight());
    }

    private static BufferedImage draw(BufferedImage src, int w, int h, int x1, int y1, int x2, int y2) {
        BufferedImage out = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = out.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BICUBIC);
        g.setRenderingHint(RenderingHints.KEY_RENDERING, RenderingHints.VALUE_RENDER_QUALITY);
        g.drawImage(src, 0, 0, w, h, x1, y1, x2, y2, null);
        g.dispose();
        return out;
    }

    private static byte[] encode(BufferedImage image, String extension, float quality) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (extension.equals("png")) {
            ImageIO.write(image, "png", out);
            return out.toByteArray();
        }
        BufferedImage rgb = new BufferedImage(image.getWidth(), image.getHeight(), BufferedImage.TYPE_INT_RGB);
        Graphics2D g = rgb.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, rgb.getWidth(), rgb.getHeight());
        g.drawImage(image, 0, 0, null);
        g.dispose();
        ImageWriter writer = ImageIO.getImageWritersByFormatName("jpeg").next();
        ImageWriteParam param = writer.getDefaultWriteParam();
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionQuality(Math.max(0.05f, Math.min(1f, quality)));
        try (MemoryCacheImageOutputStream stream = new MemoryCacheImageOutputStream(out)) {
            writer.setOutput(stream);
            writer.write(null, new IIOImage(rgb, null, null), param);
        }
        writer.dispose();
        return out.toByteArray();
    }

    // -------------------------------------------------------------------- made-up media

    private static double size(String value, int fallback) {
        double v = ContentApi.number(value);
        return Double.isNaN(v) || v < 1 || v > 4000 ? fallback : v;
    }

    private static String title(String name) {
        String t = name.replace('-', ' ').replace('_', ' ');
        return Character.toUpperCase(t.charAt(0)) + t.substring(1);
    }

    private static Color hue(String name, int shift, float saturation, float brightness) {
        return Color.getHSBColor(((name.hashCode() & 0xffff) + shift) / 65536f % 1f, saturation, brightness);
    }

    /** A landscape: sky, sun, hills and a building, in colours drawn from the name, and its title. */
    private static BufferedImage scene(String name, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setPaint(new GradientPaint(0, 0, hue(name, 0, 0.45f, 0.95f), 0, h, hue(name, 4000, 0.15f, 1f)));
        g.fillRect(0, 0, w, h);
        g.setColor(new Color(255, 230, 120));
        int sun = Math.min(w, h) / 6;
        g.fillOval(w * ((name.length() % 5) + 1) / 7, h / 8, sun, sun);
        for (int layer = 0; layer < 2; layer++) {
            Path2D hill = new Path2D.Double();
            hill.moveTo(0, h);
            for (int x = 0; x <= w; x += Math.max(1, w / 40)) {
                double y = h * (0.62 + 0.12 * layer) - h * 0.06 * Math.sin((x + name.hashCode() % 97 * (layer + 1)) / (w / 5.0));
                hill.lineTo(x, y);
            }
            hill.lineTo(w, h);
            hill.closePath();
            g.setColor(hue(name, 20000 + layer * 3000, 0.5f, 0.65f - layer * 0.15f));
            g.fill(hill);
        }
        int bw = w / 6;
        int bx = w / 2 - bw / 2;
        int by = (int) (h * 0.45);
        g.setColor(hue(name, 40000, 0.25f, 0.55f));
        g.fillRect(bx, by, bw, (int) (h * 0.35));
        g.fillPolygon(new int[] {bx - bw / 6, bx + bw / 2, bx + bw + bw / 6}, new int[] {by, by - bw * 2 / 3, by}, 3);
        g.setColor(new Color(255, 255, 255, 200));
        g.setStroke(new BasicStroke(Math.max(1, w / 200f)));
        g.drawRect(bx + bw / 3, by + bw / 3, bw / 3, bw / 2);
        label(g, title(name), w, h);
        g.dispose();
        return image;
    }

    /** A pictogram: a coloured disc with the name's initial on a transparent background. */
    private static BufferedImage pictogram(String name, int w, int h) {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
        g.setColor(hue(name, 0, 0.6f, 0.8f));
        g.fillOval(w / 16, h / 16, w * 7 / 8, h * 7 / 8);
        String initial = title(name.replaceFirst("^picto-", "")).substring(0, 1);
        try {
            g.setColor(Color.WHITE);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, Math.min(w, h) / 2));
            int tw = g.getFontMetrics().stringWidth(initial);
            g.drawString(initial, (w - tw) / 2, h / 2 + g.getFontMetrics().getAscent() / 3);
        } catch (Throwable noFonts) {
            // a machine without fonts gets the disc only
        }
        g.dispose();
        return image;
    }

    private static void label(Graphics2D g, String text, int w, int h) {
        try {
            int size = Math.max(10, h / 12);
            g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, size));
            g.setColor(new Color(0, 0, 0, 110));
            g.fillRect(0, h - size * 2, w, size * 2);
            g.setColor(Color.WHITE);
            g.drawString(text, size / 2, h - size * 2 / 3);
        } catch (Throwable noFonts) {
            // a machine without fonts gets no caption
        }
    }

    /** 1.5 s of a tone (pitch from the name), 8 kHz 16-bit mono WAV. */
    private static byte[] tone(String name) {
        int rate = 8000;
        int samples = rate * 3 / 2;
        double frequency = 330 + (name.hashCode() & 0xff);
        ByteBuffer b = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        b.put("RIFF".getBytes()).putInt(36 + samples * 2).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes()).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1, Math.min(i, samples - i) / 400.0);
            b.putShort((short) (8000 * fade * Math.sin(2 * Math.PI * frequency * i / rate)));
        }
        return b.array();
    }

    /** A one-page PDF 1.4 showing the title. */
    static byte[] pdf(String title) {
        String text = title.replace("\\", "\\\\").replace("(", "\\(").replace(")", "\\)");
        String content = "BT /F1 28 Tf 72 760 Td (" + text + ") Tj 0 -40 Td /F1 14 Tf (Valbourg - document d'exemple) Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + content.getBytes(StandardCharsets.ISO_8859_1).length + " >>\nstream\n" + content + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica /Encoding /WinAnsiEncoding >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        int[] offsets = new int[objects.length];
        for (int i = 0; i < objects.length; i++) {
            offsets[i] = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.toString().getBytes(StandardCharsets.ISO_8859_1).length;
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\n");
        pdf.append("startxref\n").append(xref).append("\n%%EOF\n");
        return pdf.toString().getBytes(StandardCharsets.ISO_8859_1);
    }
}
