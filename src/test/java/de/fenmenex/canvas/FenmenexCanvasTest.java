/*
 * Drives the canvas plugin end to end by starting HytaleServer.main with scripted player lines as
 * standard input and checking what it prints. Before each test, freshData wipes the plugin's data
 * folder and writes sun.png, whose left tile is red and right tile is blue. The wall helper builds
 * the lines that op the player, give Canvas blocks, place a wall, and move and aim the player. The
 * run helper turns those lines, plus Runnables and config writes, into one input stream that hands
 * out a line per read. Several calls to run in one test are separate server starts that share the
 * same data folder.
 */
package de.fenmenex.canvas;

import com.hypixel.hytale.server.core.HytaleServer;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Stream;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import static de.fenmenex.canvas.FenmenexCanvas.TILE_SIZE;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

/** Starts the stand-in server as its main does (in target/server, see pom.xml) and types lines as the player. */
class FenmenexCanvasTest {
    /**
     * A relative path, so it resolves against the working directory the server runs in;
     * config.json and the images/ folder the tests use live under it.
     */
    static final Path DATA = Path.of("mods/de.fenmenex_FenmenexCanvas");
    /**
     * Expected once for every /canvas give that fits the inventory; the give test compares whole
     * lines against it.
     */
    static final String GAVE = "Gave 64x Canvas. Build a rectangle on a wall, look at it, then /canvas set <url|file>.";
    static final String NOT_A_RECTANGLE = "Look at Canvas blocks arranged in a rectangle (max 9x9).";

    @BeforeEach
    void freshData() throws IOException {
        // Files.walk lists the root before its children, so the reverse sort deletes files before
        // their folders; File.delete leaves a folder that still has entries in it.
        if (Files.exists(DATA)) {
            try (Stream<Path> all = Files.walk(DATA)) {
                all.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            }
        }
        // The deletion above also removed images/, so it is recreated before the default image is
        // written into it.
        Files.createDirectories(DATA.resolve("images"));
        // Two distinct tiles, so the default image needs two pool slots and a 2x1 wall.
        image("sun.png", Color.RED, Color.BLUE);
    }

    // ---- the commands ----

    @Test
    void restartKeepsCanvasesAndRegistersTheirTexturesAgain() throws Exception {
        // This first run places the image; the second run below is a fresh start that must read
        // the canvas and its textures back from the data folder.
        run(wall(true, 0, 2, 1), "/canvas set sun.png");
        String config = Files.readString(DATA.resolve("config.json"));
        assertTrue(config.contains("\"poolSize\": 1024") && config.contains("\"requireOp\": true")
                && config.contains("\"ffmpegPath\": \"ffmpeg\""), config);
        // The first start also leaves a READ_ME.txt in images/ next to the default config.
        assertTrue(Files.exists(DATA.resolve("images/READ_ME.txt")));

        String out = run("/canvas list");
        // Slot002 appears in the second run's output, so the slot textures are registered again at
        // startup, not only when an image is set.
        assertTrue(out.contains("asset FenmenexCanvas BlockTextures/FenmenexCanvas_Slot002.png"), out);
        assertTrue(out.contains("  1. sun.png (2 blk) by Player @ 0,64,0"), out);
    }

    @Test
    void canvasAlonePrintsUsage() throws Exception {
        assertTrue(run("/canvas").contains("Usage: /canvas give | set <url|file> | remove | list | info | reload"));
    }

    @Test
    void giveFillsTheInventoryAndDropsWhatDoesNotFit() throws Exception {
        // The fifth give overflows: it prints the drop line before its GAVE line.
        String out = run("op", "/canvas give", "/canvas give", "/canvas give", "/canvas give", "/canvas give");
        // The first printed line is main's "Server started." greeting, hence skip(1).
        assertEquals(List.of("Player is OP now.", GAVE, GAVE, GAVE, GAVE, "dropped 64x FenmenexCanvas_Canvas", GAVE),
                out.lines().skip(1).toList());
    }

    @Test
    void setFromFilePlacesSlotBlocksAndRegistersTextures() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png");
        assertTrue(out.contains("asset FenmenexCanvas BlockTextures/FenmenexCanvas_Slot002.png"), out);
        assertTrue(out.contains("packet RequestCommonAssetsRebuild"), out);
        // Red and blue differ, so the 2x1 image takes 2 distinct tiles out of the pool of 1024.
        assertTrue(out.contains("Image placed! 2x1  (images: 1, distinct tiles: 2/1024)"), out);
    }

    @Test
    void setFromUrlRefusesALocalAddress() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set http://localhost/sun.png");
        assertTrue(out.contains("Failed: URL points to a local or private address"), out);
    }

    @Test
    void unreadableImageWithoutFfmpegIsUnsupported() throws Exception {
        // Run directly rather than as a step, so the config is in place before setup reads it; the
        // ffmpeg path points at no program.
        config("{\"poolSize\": 1024, \"requireOp\": true, \"ffmpegPath\": \"no-such-ffmpeg\"}").run();
        // A WEBP-like header with no real image data, so the built-in decoder cannot read it and
        // the ffmpeg fallback is the only way left.
        Files.writeString(DATA.resolve("images/art.webp"), "RIFF0000WEBPVP8 not really an image");
        String out = run(wall(true, 0, 2, 1), "/canvas set art.webp");
        assertTrue(out.contains("Failed: Unsupported image format."), out);
    }

    @Test
    void removeTakesTheImageAway() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", "/canvas remove", "look 0 64 0");
        // "Nothing in reach there." is look's output when no block is found at the spot, so both
        // Canvas blocks are gone.
        assertTrue(out.endsWith("Canvas removed (2 block(s)).\nNothing in reach there.\n"), out);
    }

    @Test
    void breakingOneBlockRemovesTheWholeImage() throws Exception {
        // Breaking only the right block at x 1 takes away both blocks and the list entry.
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", "break 1 64 0", "look 0 64 0", "/canvas list");
        assertTrue(out.endsWith("Canvas removed (2 block(s)).\nNothing in reach there.\nNo canvases. Pool size 1024.\n"), out);
    }

    @Test
    void listShowsImagesWithOwnerAndPlace() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", "/canvas list");
        assertTrue(out.endsWith("=== Canvases: 1 images, 2/1024 slots used ===\n  1. sun.png (2 blk) by Player @ 0,64,0\n"), out);
    }

    @Test
    void infoShowsOwnerSourceAndSlot() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", "look 0 64 0", "/canvas info");
        // Slot 1 holds the red left tile, which is the block at 0 64 0 being looked at.
        assertTrue(out.contains("Owner: Player\nURL: sun.png\nThis block uses pool slot: 1\n"), out);
    }

    @Test
    void reloadRereadsTheConfig() throws Exception {
        // The config step runs after setup has read the old file, so only /canvas reload can pick
        // up requireOp=false.
        String out = run("op", config("{\"poolSize\": 1024, \"requireOp\": false, \"ffmpegPath\": \"ffmpeg\"}"), "/canvas reload");
        assertTrue(out.contains("Config reloaded. poolSize=1024 (fixed by pack), requireOp=false"), out);
    }

    // ---- the rules ----

    @Test
    void onlyOpsMayManage() throws Exception {
        // Without op, give, set and remove answer "No permission." and reload answers "OP only."
        String out = run("/canvas give", "/canvas set sun.png", "/canvas remove", "/canvas reload");
        assertEquals(List.of("No permission.", "No permission.", "No permission.", "OP only."), out.lines().skip(1).toList());
    }

    @Test
    void wallWithAHoleOrWiderThanNineIsRefused() throws Exception {
        // Breaking 2 65 0 removes the top-right block of the 3x2 wall; the second wall is 10 wide,
        // past the 9 limit.
        assertTrue(run(wall(true, 0, 3, 2), "break 2 65 0", "/canvas set sun.png").contains(NOT_A_RECTANGLE));
        assertTrue(run(wall(true, 0, 10, 1), "/canvas set sun.png").contains(NOT_A_RECTANGLE));
    }

    @Test
    void imageLandsLeftToRightAsThePlayerSeesIt() throws Exception {
        // Slot 1 holds the image's left (red) half. From +Z, looking towards -Z, left is -X.
        assertTrue(run(wall(true, 0, 2, 1), "/canvas set sun.png", "look 0 64 0")
                .contains("Looking at FenmenexCanvas_Slot001 rotation 0"));
        // From +X, looking towards -X, left is +Z.
        assertTrue(run(wall(false, 0, 2, 1), "/canvas set sun.png", "look 0 64 1")
                .contains("Looking at FenmenexCanvas_Slot001 rotation 1"));
    }

    @Test
    void identicalTilesShareOneSlot() throws Exception {
        image("plain.png", Color.RED, Color.RED);
        // With two red tiles, both blocks map to slot 1, so the right block at x 1 also shows
        // Slot001.
        String out = run(wall(true, 0, 2, 1), "/canvas set plain.png", "look 1 64 0");
        assertTrue(out.contains("distinct tiles: 1/1024") && out.contains("Looking at FenmenexCanvas_Slot001"), out);
    }

    @Test
    void poolFullRefusesAnImageThatNeedsMoreSlots() throws Exception {
        // The pool holds 1 slot but sun.png needs 2, so set refuses before placing anything.
        config("{\"poolSize\": 1, \"requireOp\": true, \"ffmpegPath\": \"ffmpeg\"}").run();
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png");
        assertTrue(out.contains("Pool full: image needs 2 new slot(s), only 1 of 1 free. Remove some canvases."), out);
    }

    @Test
    void removingAnImageFreesOnlyTheSlotsNoOtherImageUses() throws Exception {
        image("rose.png", Color.RED, Color.GREEN);
        Runnable waitOutRateLimit = () -> {
            try {
                // A 100 ms margin beyond the limit. The Runnable only runs when main asks for the
                // next line, which is after the first set's work is done.
                Thread.sleep(FenmenexCanvas.RATE_LIMIT_MS + 100);
            } catch (InterruptedException e) {
                // Rethrown unchecked because Runnable cannot throw InterruptedException; it
                // escapes through the stream's read and fails the test.
                throw new IllegalStateException(e);
            }
        };
        // sun uses red and blue and rose uses red and green, so 3 slots are in use. The player
        // then returns to the first wall at x 0..1 and removes sun. Red is still used by rose, so
        // only blue is freed, leaving 2/1024.
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", waitOutRateLimit, wall(true, 4, 2, 1),
                "/canvas set rose.png", "tp 1.5 64 3", "look 1 64 0", "/canvas remove", "/canvas list");
        assertTrue(out.contains("=== Canvases: 1 images, 2/1024 slots used ===\n  1. rose.png"), out);
    }

    @Test
    void imagesFolderFindsBaseNamesAndRefusesPathsAndMissingFiles() throws Exception {
        image("Moon.PNG", Color.WHITE);
        // "moon" finds Moon.PNG, so the name is matched without its extension and regardless of
        // case.
        assertTrue(run(wall(true, 0, 2, 1), "/canvas set moon").contains("Image placed! 1x1"));
        assertTrue(run(wall(true, 0, 2, 1), "/canvas set ../Moon.PNG")
                .contains("Failed: Use just the file name (file must be in the images/ folder)"));
        assertTrue(run(wall(true, 0, 2, 1), "/canvas set star").contains("Failed: No file 'star' in the images/ folder"));
    }

    @Test
    void secondSetWithinFiveSecondsMustWait() throws Exception {
        String out = run(wall(true, 0, 2, 1), "/canvas set sun.png", "/canvas set sun.png");
        // The second set comes right after the first, inside the rate limit.
        assertTrue(out.endsWith("Please wait a few seconds.\n"), out);
    }

    // ---- helpers ----

    /**
     * Runs the stand-in server's main with steps as its standard input: a String is a line typed by the player,
     * a Runnable runs when the server asks for the next line, a List holds more steps. Gives back what it printed.
     */
    static String run(Object... steps) throws Exception {
        // Flattens one level only, so the lists wall returns become single steps; a list nested
        // deeper would be typed as its toString.
        List<Object> flat = new ArrayList<>();
        for (Object step : steps) {
            if (step instanceof List<?> more) flat.addAll(more);
            else flat.add(step);
        }
        Iterator<Object> next = flat.iterator();
        InputStream typed = new InputStream() {
            @Override
            public int read(byte[] buffer, int offset, int length) {
                while (next.hasNext()) {
                    Object step = next.next();
                    if (step instanceof Runnable action) {
                        action.run();
                        continue;
                    }
                    byte[] line = (step + "\n").getBytes(StandardCharsets.UTF_8);
                    System.arraycopy(line, 0, buffer, offset, line.length);
                    return line.length; // one line a read, so each step waits for the lines before it
                }
                // End of input ends main's read loop, after which main calls the plugin's
                // shutdown.
                return -1;
            }

            @Override
            public int read() {
                // Only the bulk read is expected to be called by main's reader; a single-byte read
                // would fail loudly instead of breaking the one-line-per-read pacing.
                throw new UnsupportedOperationException();
            }
        };
        // The real streams are saved so the finally block can restore them even when main throws.
        InputStream in = System.in;
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setIn(typed);
        // Autoflush with UTF-8 so every println reaches the buffer and is decoded with the same
        // charset used at 240.
        System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
        try {
            HytaleServer.main(new String[0]);
        } finally {
            System.setIn(in);
            System.setOut(out);
        }
        return printed.toString(StandardCharsets.UTF_8);
    }

    /**
     * op, Canvas blocks, a wall of them from y 64 (along X at z 0, or along Z at x 0, starting at from), the player
     * three blocks in front of its middle, looking at its bottom middle block.
     */
    static List<String> wall(boolean alongX, int from, int width, int height) {
        // Every wall starts with op and one give, so the player has the permission and the blocks
        // to place.
        List<String> lines = new ArrayList<>(List.of("op", "/canvas give"));
        // h runs along the wall (x or z), and y stacks rows upward from 64.
        for (int h = from; h < from + width; h++) {
            for (int y = 64; y < 64 + height; y++) {
                lines.add(alongX ? "place " + h + " " + y + " 0" : "place 0 " + y + " " + h);
            }
        }
        // Integer division picks the block right of centre for even widths: from 0, width 2 gives
        // 1, so the tp line is 1.5 64 3 and the look line is 1 64 0.
        int middle = from + width / 2;
        // Adding .5 centres the player on the block, 3 blocks out along +Z or +X.
        lines.add(alongX ? "tp " + middle + ".5 64 3" : "tp 3 64 " + middle + ".5");
        lines.add(alongX ? "look " + middle + " 64 0" : "look 0 64 " + middle);
        return lines;
    }

    /** Writes an image of 32x32 tiles in a row, one color each, to images/. */
    static void image(String name, Color... tiles) throws IOException {
        BufferedImage image = new BufferedImage(TILE_SIZE * tiles.length, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < image.getWidth(); x++) {
            // x / TILE_SIZE picks the tile, so with 32-pixel tiles x 40 falls in tile 1.
            for (int y = 0; y < TILE_SIZE; y++) image.setRGB(x, y, tiles[x / TILE_SIZE].getRGB());
        }
        // The data is always PNG whatever the name's extension, which lets the Moon.PNG test check
        // case matching.
        ImageIO.write(image, "png", DATA.resolve("images/" + name).toFile());
    }

    static Runnable config(String json) {
        // Returned as a Runnable so it can either be a step, written when run reaches it, or be
        // run at once before the server starts; the IOException is wrapped because Runnable cannot
        // throw it.
        return () -> {
            try {
                Files.writeString(DATA.resolve("config.json"), json);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        };
    }
}
