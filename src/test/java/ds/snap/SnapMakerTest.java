/*
 * Drives a real SnapMaker on a display: one frame is built in the class setup the way main builds
 * it, and every test works against it through its private controls, which are read by reflection,
 * through synthetic key presses, and through the files it writes. The static settings object is
 * the frame's own OptionSet, so tests change how the next capture behaves by setting its fields,
 * and they read dialog and menu results back from it. Every Swing call goes through onEdt, and
 * each capture is checked by reading the single file in a fresh snaps folder with ImageIO.
 * Preference tests instead write and read prefs.cfg in the working directory.
 */
package ds.snap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Toolkit;
import java.awt.Robot;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JSpinner;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.skin.SkinInfo;

/**
 * The jobs of SnapMaker, built as main builds it. Needs an X display (xvfb-run).
 */
public class SnapMakerTest {

    /**
     * A new folder per test, removed afterwards, so each snaps folder starts empty, which onlySnap
     * depends on.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    /**
     * Bounds the polling loops in the compositor test and openSettings, so a window that never
     * appears fails the test instead of hanging the run.
     */
    @Rule
    public Timeout timeout = Timeout.seconds(60);

    static OptionSet settings = new OptionSet();
    static SnapMaker frame;

    @BeforeClass
    public static void startAsMainDoes() throws Exception {
        // Set before the frame is built so it starts always on top, which the toggle test checks.
        settings.allwaysOnTop = true;
        frame = onEdt(() -> build(settings));
    }

    /**
     * The skin and decoration defaults are set before the frame is constructed, because
     * setDefaultLookAndFeelDecorated only affects windows created after it.
     */
    static SnapMaker build(OptionSet options) {
        SubstanceLookAndFeel.setSkin(options.chosenLookAndFeel);
        JFrame.setDefaultLookAndFeelDecorated(true);
        JDialog.setDefaultLookAndFeelDecorated(true);
        SnapMaker snapMaker = new SnapMaker(options);
        snapMaker.setVisible(true);
        return snapMaker;
    }

    @Before
    public void freshSnapsFolder() throws Exception {
        // Points the shared frame at this test's empty folder so the snaps of one test never mix
        // with another's.
        frame.root = tmp.newFolder("snaps");
        settings.filter = OptionSet.EFFECT_NONE;
        settings.png_engine = 0;
    }

    /**
     * invokeAndWait runs the task on the event thread and blocks until it ends; task.get then
     * returns its result or throws ExecutionException wrapping whatever the callable threw, so
     * failures inside reach the test thread.
     */
    static <T> T onEdt(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        EventQueue.invokeAndWait(task);
        return task.get();
    }

    @SuppressWarnings("unchecked")
    static <T> T field(Object owner, String name) throws Exception {
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }

    /**
     * Sends a KEY_PRESSED with no modifiers straight to the content pane, so whatever handles key
     * events there sees it without the frame needing keyboard focus.
     */
    static void pressKey(SnapMaker snapMaker, int keyCode) {
        snapMaker.getContentPane().dispatchEvent(new KeyEvent(snapMaker.getContentPane(), KeyEvent.KEY_PRESSED,
                System.currentTimeMillis(), 0, keyCode, KeyEvent.CHAR_UNDEFINED));
    }

    /** Presses Capture with the given format and gives back the only snap written. */
    static BufferedImage captureArea(SnapMaker snapMaker, String format) throws Exception {
        // doClick runs the button's action listeners before it returns, so by the time onEdt
        // returns the capture handler has run.
        onEdt(() -> {
            ((JComboBox) field(snapMaker, "jcbxFormat")).setSelectedItem(format);
            ((AbstractButton) field(snapMaker, "jbtnSaveSnap")).doClick();
            return null;
        });
        return onlySnap(snapMaker, format);
    }

    /**
     * Expects exactly one file named like snap12.png; ImageIO.read gives null when no reader knows
     * the file, and the file is deleted so the next capture in the same test again finds just one.
     */
    static BufferedImage onlySnap(SnapMaker snapMaker, String format) throws Exception {
        File[] snaps = snapMaker.root.listFiles();
        assertEquals(1, snaps.length);
        assertTrue(snaps[0].getName().matches("snap\\d+\\." + format));
        BufferedImage image = ImageIO.read(snaps[0]);
        assertNotNull(image);
        snaps[0].delete();
        return image;
    }

    @Test
    public void captureOfCoveredAreaWritesEachFormat() throws Exception {
        // Each format is checked against the content pane's size, showing the capture covers
        // exactly the area the pane sits over.
        Dimension area = frame.getContentPane().getSize();
        for (String format : new String[]{"jpg", "png", "bmp"}) {
            BufferedImage image = captureArea(frame, format);
            assertEquals(area, new Dimension(image.getWidth(), image.getHeight()));
        }
        assertTrue(frame.isShowing());
    }

    @Test
    public void captureWaitsForTheFrameToLeaveTheScreen() throws Exception {
        // A compositing manager fades a hidden window out, so it stays on screen a moment.
        Process compositor = new ProcessBuilder("xcompmgr", "-f", "-I", "1", "-O", "1").start();
        // A red window as large as the screen is shown under the frame, so whatever the content
        // pane covers is red.
        Window beneath = onEdt(() -> {
            Window window = new Window(null);
            window.setBackground(Color.RED);
            window.setSize(Toolkit.getDefaultToolkit().getScreenSize());
            window.setVisible(true);
            frame.toFront();
            return window;
        });
        try {
            // Waits until the red window is actually on screen before capturing; otherwise the
            // check below could see an earlier desktop.
            while (!Color.RED.equals(new Robot().getPixelColor(5, 5))) {
                Thread.sleep(100);
            }
            BufferedImage image = captureArea(frame, "png");
            // The centre of the capture is red only if the frame had left the screen when the shot
            // was taken; any frame pixel would give another colour.
            assertEquals(Color.RED.getRGB(), image.getRGB(image.getWidth() / 2, image.getHeight() / 2));
        } finally {
            // Waiting for the compositor to exit keeps it from running into later tests.
            compositor.destroy();
            compositor.waitFor();
            beneath.dispose();
        }
    }

    @Test
    public void captureOfFullScreenOnF4() throws Exception {
        onEdt(() -> {
            ((JComboBox) field(frame, "jcbxFormat")).setSelectedItem("jpg");
            pressKey(frame, KeyEvent.VK_F4);
            return null;
        });
        BufferedImage image = onlySnap(frame, "jpg");
        assertEquals(Toolkit.getDefaultToolkit().getScreenSize(), new Dimension(image.getWidth(), image.getHeight()));
    }

    @Test
    public void pngEncoderWritesGreyscaleAndBlackAndWhite() throws Exception {
        // Engine 1 is PNGEncoder, the second entry of the settings dialog's list.
        settings.png_engine = 1;
        settings.filter = OptionSet.EFFECT_GREYSCALE;
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, captureArea(frame, "png").getType());

        settings.filter = OptionSet.EFFECT_BLACK_AND_WHITE;
        BufferedImage image = captureArea(frame, "png");
        // One bit per pixel shows the file was written in black and white mode rather than colour.
        assertEquals(1, image.getColorModel().getPixelSize());
        assertOnlyBlackAndWhite(image);

        // Other formats do not go through PNGEncoder, so the filter still applies.
        settings.filter = OptionSet.EFFECT_GREYSCALE;
        assertEquals(BufferedImage.TYPE_BYTE_GRAY, captureArea(frame, "jpg").getType());
    }

    /**
     * The mask drops the alpha byte that getRGB always returns, e.g. 0xFF000000 becomes 0.
     */
    static void assertOnlyBlackAndWhite(BufferedImage image) {
        for (int y = 0; y < image.getHeight(); y++) {
            for (int x = 0; x < image.getWidth(); x++) {
                int rgb = image.getRGB(x, y) & 0xFFFFFF;
                assertTrue(rgb == 0 || rgb == 0xFFFFFF);
            }
        }
    }

    /** A one-row TYPE_INT_RGB image of the given pixels. */
    static BufferedImage row(int... rgb) {
        // One row whose scan length is the pixel count, so pixel i lands at x = i.
        BufferedImage image = new BufferedImage(rgb.length, 1, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, rgb.length, 1, rgb, 0, rgb.length);
        return image;
    }

    /**
     * Leaves settings.filter at effect for the rest of the test.
     */
    BufferedImage filter(int effect, BufferedImage input) {
        settings.filter = effect;
        return frame.applyFilters(input);
    }

    @Test
    public void filtersFollowTheirRules() {
        // Each channel becomes 255 minus itself: 10, 200, 255 gives 245, 55, 0.
        assertEquals(new Color(245, 55, 0).getRGB(), filter(OptionSet.EFFECT_NEGATIVE, row(new Color(10, 200, 255).getRGB())).getRGB(0, 0));

        // A white pixel would throw in new Color if a channel went past 255.
        BufferedImage sepia = filter(OptionSet.EFFECT_SEPIA, row(0x808080, 0xFFFFFF));
        // Mid grey must come out warm, with red above green above blue.
        Color grey = new Color(sepia.getRGB(0, 0));
        assertTrue(grey.getRed() > grey.getGreen() && grey.getGreen() > grey.getBlue());
        assertTrue(new Color(sepia.getRGB(1, 0)).getBlue() < 255);

        assertEquals(BufferedImage.TYPE_BYTE_GRAY, filter(OptionSet.EFFECT_GREYSCALE, row(0xFF0000)).getType());
        assertOnlyBlackAndWhite(filter(OptionSet.EFFECT_BLACK_AND_WHITE, row(0xFF0000, 0x00FF00, 0x808080, 0x123456, 0xFFFFFF)));

        int[] midGrey = new int[50];
        Arrays.fill(midGrey, 0x808080);
        // Fifty equal mid-grey pixels must all come out darker than 128 in every channel.
        BufferedImage oil = filter(OptionSet.EFFECT_OIL_AND_GAS, row(midGrey));
        for (int x = 0; x < midGrey.length; x++) {
            Color color = new Color(oil.getRGB(x, 0));
            assertTrue(color.getRed() < 128 && color.getGreen() < 128 && color.getBlue() < 128);
        }
    }

    @Test
    public void filtersGiveBackTheInputWhenTheyDoNotApply() throws Exception {
        // Same object, not a copy, for no effect and for the value 9.
        BufferedImage input = row(0x123456);
        assertSame(input, filter(OptionSet.EFFECT_NONE, input));
        assertSame(input, filter(9, input));
        // The PNGEncoder engine does greyscale and black and white itself.
        settings.png_engine = 1;
        // Selecting png makes the PNGEncoder engine chosen above apply, so the image is passed
        // through unchanged.
        onEdt(() -> {
            ((JComboBox) field(frame, "jcbxFormat")).setSelectedItem("png");
            return null;
        });
        assertSame(input, filter(OptionSet.EFFECT_GREYSCALE, input));
        assertSame(input, filter(OptionSet.EFFECT_BLACK_AND_WHITE, input));
    }

    @Test
    public void toPNGEncoderPicksTheColourMode() {
        OptionSet options = new OptionSet();
        // Greyscale gives 1, black and white gives 0, and every other value from -1 to 7 gives 2.
        for (int effect = -1; effect <= 7; effect++) {
            options.filter = effect;
            int expected = effect == OptionSet.EFFECT_GREYSCALE ? 1 : effect == OptionSet.EFFECT_BLACK_AND_WHITE ? 0 : 2;
            assertEquals(expected, options.toPNGEncoder());
        }
    }

    @Test
    public void captureSettingsOkStoresAndCancelLeaves() throws Exception {
        // OK must copy all four controls into the shared settings; quality 35 becomes 0.35,
        // compared with a small tolerance because of float division.
        SettingsPane dialog = openSettings();
        onEdt(() -> {
            ((JComboBox) field(dialog, "jcbxFilter")).setSelectedIndex(OptionSet.EFFECT_OIL_AND_GAS);
            ((JSpinner) field(dialog, "jspnReverb")).setValue(7);
            ((JSpinner) field(dialog, "jspnQuality")).setValue(35);
            ((JComboBox) field(dialog, "jcbxPngEngine")).setSelectedIndex(1);
            ((AbstractButton) field(dialog, "jbtnOK")).doClick();
            return null;
        });
        assertEquals(OptionSet.EFFECT_OIL_AND_GAS, settings.filter);
        assertEquals(7, settings.reverb);
        assertEquals(0.35f, settings.JPEG_quality, 1e-6);
        assertEquals(1, settings.png_engine);

        // Cancel after changing the effect must leave the filter at oil and gas and close the
        // dialog.
        SettingsPane again = openSettings();
        onEdt(() -> {
            ((JComboBox) field(again, "jcbxFilter")).setSelectedIndex(OptionSet.EFFECT_SEPIA);
            ((AbstractButton) field(again, "jbtnCancel")).doClick();
            return null;
        });
        assertEquals(OptionSet.EFFECT_OIL_AND_GAS, settings.filter);
        assertFalse(again.isShowing());
    }

    /** F3 opens the modal dialog; the test thread waits for it to show. */
    static SettingsPane openSettings() throws Exception {
        // invokeLater rather than onEdt, because the modal dialog blocks the event task until it
        // closes and invokeAndWait would wait forever; dialogs disposed by earlier tests still
        // appear in getWindows, which is why only a showing one is returned.
        EventQueue.invokeLater(() -> pressKey(frame, KeyEvent.VK_F3));
        while (true) {
            for (Window window : Window.getWindows()) {
                if (window instanceof SettingsPane && window.isShowing()) {
                    return (SettingsPane) window;
                }
            }
            Thread.sleep(50);
        }
    }

    @Test
    public void skinMenuSetsChosenLookAndFeel() throws Exception {
        // The menu holds the skins in the order that getAllSkins gives them.
        int index = 0;
        String graphite = null;
        // The skin's position in getAllSkins is the menu item index to click.
        for (SkinInfo skin : SubstanceLookAndFeel.getAllSkins().values()) {
            if (skin.getDisplayName().equals("Graphite")) {
                graphite = skin.getClassName();
                break;
            }
            index++;
        }
        AbstractButton item = frame.buildSkinsMenu().getItem(index);
        assertEquals("Graphite", item.getText());
        onEdt(() -> {
            item.doClick();
            return null;
        });
        // The click must store the skin's class name in settings and make it the current skin.
        assertEquals(graphite, settings.chosenLookAndFeel);
        assertEquals(graphite, SubstanceLookAndFeel.getCurrentSkin().getClass().getName());
    }

    @Test
    public void alwaysOnTopToggleSetsFrameAndSetting() throws Exception {
        // Selected at start because the frame was built with allwaysOnTop true.
        AbstractButton jchkTop = field(frame, "jchkTop");
        // Built with allwaysOnTop true, as from a saved prefs.cfg.
        assertTrue(jchkTop.isSelected());
        assertTrue(frame.isAlwaysOnTop());
        onEdt(() -> {
            jchkTop.doClick();
            return null;
        });
        // One click must clear both the frame's on-top state and the stored setting.
        assertFalse(frame.isAlwaysOnTop());
        assertFalse(settings.allwaysOnTop);
    }

    @Test
    public void preferencesSurviveSaveAndLoad() throws Exception {
        // Fields of several kinds (int, int array, float, string, boolean) must come back equal
        // after a save and a load.
        OptionSet saved = new OptionSet();
        saved.filter = OptionSet.EFFECT_SEPIA;
        saved.sepia = new int[]{1, 2, 3};
        saved.JPEG_quality = 0.5f;
        saved.chosenLookAndFeel = "some.Skin";
        saved.useTray = false;
        SnapMaker.savePreferences(saved);
        OptionSet loaded = SnapMaker.loadPreferences();
        assertEquals(saved.filter, loaded.filter);
        assertArrayEquals(saved.sepia, loaded.sepia);
        assertEquals(saved.JPEG_quality, loaded.JPEG_quality, 0f);
        assertEquals(saved.chosenLookAndFeel, loaded.chosenLookAndFeel);
        assertEquals(saved.useTray, loaded.useTray);
    }

    static OptionSet load(String prefs) throws Exception {
        // Overwrites prefs.cfg in the working directory, the file loadPreferences reads.
        Files.write(Paths.get("prefs.cfg"), prefs.getBytes());
        return SnapMaker.loadPreferences();
    }

    @Test
    public void loadPreferencesSkipsUnknownNamesAndStopsAtABadLine() throws Exception {
        // An unknown name is skipped and reading goes on, and a comma list fills the sepia array.
        OptionSet loaded = load("nosuch(1)\nreverb(7)\nsepia(10,20,30)\n");
        assertEquals(7, loaded.reverb);
        assertArrayEquals(new int[]{10, 20, 30}, loaded.sepia);

        // A line with no parentheses, or with a non-number in them, stops reading: filter 2 before
        // it is kept, while reverb stays at its default 4 and png_engine at 0 even though a later
        // line says 1.
        for (String bad : new String[]{"reverb", "reverb(x)"}) {
            loaded = load("filter(2)\n" + bad + "\npng_engine(1)\n");
            assertEquals(2, loaded.filter);
            assertEquals(4, loaded.reverb);
            assertEquals(0, loaded.png_engine);
        }
    }

    @Test
    public void captureThroughTranslucentPaneWithoutPerPixelTranslucency() throws Exception {
        // With native translucency off, a newly built SnapMaker gets a JTranslucentPane as its
        // content pane.
        SnapMaker.nativeTrans = false;
        try {
            SnapMaker fallback = onEdt(() -> build(new OptionSet()));
            // Shares the test's empty folder so onlySnap finds this frame's one snap.
            fallback.root = frame.root;
            assertTrue(fallback.getContentPane() instanceof JTranslucentPane);
            BufferedImage image = captureArea(fallback, "png");
            assertEquals(fallback.getContentPane().getWidth(), image.getWidth());
            onEdt(() -> {
                fallback.dispose();
                return null;
            });
        } finally {
            // Restored in finally so frames built after this test are not affected.
            SnapMaker.nativeTrans = true;
        }
    }
}
