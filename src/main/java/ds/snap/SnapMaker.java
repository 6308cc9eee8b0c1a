/*
 * Takes screenshots through a see-through frame that the user places over part of the screen. A
 * capture hides the frame, grabs the screen below it or the whole screen with a Robot, runs an
 * optional pixel filter, and writes a file named after the current time into the snaps folder.
 * main loads prefs.cfg into an OptionSet by reflection, chooses a translucency mode, applies the
 * saved skin, and builds the frame and tray icon. The popup menu, F1 to F4 keys and tray menu all
 * lead to takeSnap, showAbout or the settings dialog. The shared OptionSet is written back to
 * prefs.cfg when the program exits.
 */
package ds.snap;

import com.sun.image.codec.jpeg.JPEGCodec;
import com.sun.image.codec.jpeg.JPEGEncodeParam;
import com.sun.image.codec.jpeg.JPEGImageEncoder;

import java.awt.AWTException;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.MenuItem;
import java.awt.Point;
import java.awt.PopupMenu;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.SystemTray;
import java.awt.Toolkit;
import java.awt.TrayIcon;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

import java2s.image.PNGEncoder;

import javax.imageio.ImageIO;
import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.KeyStroke;
import javax.swing.LayoutStyle;

import org.pushingpixels.substance.api.ComponentState;
import org.pushingpixels.substance.api.SubstanceLookAndFeel;
import org.pushingpixels.substance.api.SubstanceSkin;
import org.pushingpixels.substance.api.skin.SkinInfo;

/**
 * DS Snapshot Maker<br>
 * Capture app that adds overlay effects to shots
 */
public class SnapMaker extends JFrame {

    /**
     * Chooses between two translucency modes: when true the frame itself gets a background with
     * alpha 50, and when false a JTranslucentPane becomes the content pane. main sets it before
     * the frame is built, and the constructor, takeSnap, the tray handlers and SkinSwitcher all
     * branch on it.
     */
    static boolean nativeTrans = true;
    /**
     * Set only by main, when the system tray is supported and its setup gets this far; postPopup
     * needs it to be non-null.
     */
    TrayIcon tricon;
    /**
     * Output folder, relative to the working directory; takeSnap creates it on the first save if
     * it is absent.
     */
    File root = new File("snaps/");
    /**
     * Filled on the first call to getWindowIcons and reused afterwards.
     */
    ArrayList<Image> winicons;
    /**
     * Background fill colour of the current skin, read again whenever the skin changes.
     */
    Color bg;
    /**
     * Assigned only when nativeTrans is false, so each use is guarded by that flag.
     */
    JTranslucentPane backpane;
    /**
     * The one options object for the run: menu handlers and the skin switcher change it in place,
     * and the close handler saves this same instance.
     */
    OptionSet settings;

    public SnapMaker(OptionSet settings) {
        super("DS Snapshot Maker");

        this.settings = settings;

        // The pane must be installed before initComponents, because the layout there is built on
        // whatever getContentPane returns at that moment.
        if (!nativeTrans) {
            backpane = new JTranslucentPane(this);
            setContentPane(backpane);
        }

        initComponents();

        setIconImages(getWindowIcons());

        // Read after initComponents, since getSubstanceBackground asks the skin for the colour
        // scheme of this frame.
        bg = getSubstanceBackground();

        if (nativeTrans) {
            // An alpha of 50 out of 255 leaves the frame mostly see-through, so the user can line
            // it up over the area to capture.
            setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 50));
        } else {
            backpane.setBackground(bg);
        }

        // Lets the pane itself take key events when no button or combo box holds the focus.
        getContentPane().setFocusable(true);
        // keyPressed is used because formKeyTyped compares key codes such as F1 to F4, which
        // key-pressed events carry. The same listener goes on the buttons and the combo box, since
        // whichever of them holds the focus gets the keys instead of the pane.
        KeyAdapter keyAdapter = new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent evt) {
                formKeyTyped(evt);
            }
        };
        getContentPane().addKeyListener(keyAdapter);
        jbtnOptions.addKeyListener(keyAdapter);
        jbtnSaveSnap.addKeyListener(keyAdapter);
        jcbxFormat.addKeyListener(keyAdapter);

        // Lets the frame shrink to a very small capture area.
        setMinimumSize(new Dimension(40, 65));
        setLocationRelativeTo(null);
        // The saved flag is applied to the window and mirrored in the menu check box, so both
        // start in agreement.
        setAlwaysOnTop(settings.allwaysOnTop);
        jchkTop.setSelected(settings.allwaysOnTop);
        // initComponents sets DO_NOTHING_ON_CLOSE, so this handler is what ends the program. It
        // writes prefs.cfg first, because System.exit stops everything after it.
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent evt) {
                savePreferences(settings);
                System.exit(0);
            }
        });
    }

    /**
     * Window icons reader
     *
     * @return a list with the icons
     */
    private ArrayList<Image> getWindowIcons() {
        // The resources win1.png and win2.png are looked up next to this class on the class path.
        if (winicons == null) {
            winicons = new ArrayList<>();
            for (int i = 1; i <= 2; i++) {
                ImageIcon icon = new ImageIcon(SnapMaker.class.getResource("win" + i + ".png"));
                winicons.add(icon.getImage());
            }
        }
        return winicons;
    }

    /**
     * Take a snapshot
     *
     * @param mode 0: Cover view; 1: Full screen capture
     */
    public void takeSnap(int mode) {
        boolean err;
        try {
            // The selected entry serves as both the file extension and the format name given to
            // the writers; "png", for example, produces snap<millis>.png.
            String type = String.valueOf(jcbxFormat.getSelectedItem());

            Dimension size;
            Point p;
            // Mode 0 captures exactly the content pane's rectangle on screen. Any other value
            // captures the primary screen's size from the top-left corner at (0, 0).
            if (mode == 0) {
                size = getContentPane().getSize();
                p = getContentPane().getLocationOnScreen();
            } else {
                size = Toolkit.getDefaultToolkit().getScreenSize();
                p = new Point(0, 0);
            }

            Rectangle screenRectangle = new Rectangle(p, size);
            // The frame is hidden before the capture and shown again right after, so the shot
            // holds what lies beneath it.
            // The Robot is made first, so a failure leaves the frame showing, and the wait gives
            // the window system time to take the frame off the screen.
            Robot robot = new Robot();
            setVisible(false);
            robot.delay(500);
            BufferedImage image = robot.createScreenCapture(screenRectangle);
            // In the fallback mode the pane's updateBackground runs before the frame reappears,
            // the same order the tray handlers use before showing the frame.
            if (!nativeTrans) {
                backpane.updateBackground();
            }
            setVisible(true);

            if (!root.exists()) {
                root.mkdirs();
            }

            // err is cleared only once the capture has succeeded. Any IOException or AWTException,
            // before or after this point, sets it again in the catch blocks.
            err = false;

            // Filtering runs after the frame is visible again, so a slow filter does not keep the
            // window hidden.
            image = applyFilters(image);

            // JPEG goes through the com.sun.image.codec.jpeg encoder so the quality from settings
            // can be set; the true argument forces baseline tables. The finally block closes the
            // stream even when encoding throws, and the catch below then reports the error.
            if (type.equals("jpg")) {
                FileOutputStream fout = new FileOutputStream(root.getAbsolutePath() + "/snap" + System.currentTimeMillis() + "." + type);
                try {
                    JPEGImageEncoder jencoder = JPEGCodec.createJPEGEncoder(fout);
                    JPEGEncodeParam enParam = jencoder.getDefaultJPEGEncodeParam(image);
                    enParam.setQuality(settings.JPEG_quality, true);
                    jencoder.setJPEGEncodeParam(enParam);
                    jencoder.encode(image);
                } finally {
                    fout.close();
                }
            } else if (type.equals("png") && settings.png_engine == 1) {
                // Write to PNG, alternative engine
                PNGEncoder encoder = new PNGEncoder(new FileOutputStream(root.getAbsolutePath() + "/snap" + System.currentTimeMillis() + "." + type), settings.toPNGEncoder());
                // The alternate engine handles png only when png_engine is 1; its encoder options
                // come from settings.toPNGEncoder().
                encoder.encode(image);
            } else {
                // Covers bmp, and png when png_engine is not 1. ImageIO.write returns false when
                // no writer exists for the format name, and that result leads to the same dialog
                // as an I/O failure.
                err = !ImageIO.write(image, type, new File(root.getAbsolutePath() + "/snap" + System.currentTimeMillis() + "." + type));
            }
        } catch (IOException ex) {
            err = true;
            ex.printStackTrace();
        } catch (AWTException ex) {
            err = true;
            ex.printStackTrace();
        }
        // A single dialog reports every failure path, whatever its cause.
        if (err) {
            JOptionPane.showMessageDialog(this, "Unable to save the snapshot. Choose a supported format\n"
                    + "and ensure the app can write files in this path.", "Save error", JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Snapshot filters
     *
     * @param input Input image
     * @return Output image
     */
    public BufferedImage applyFilters(BufferedImage input) {
        // The same image object comes back untouched, with no copy made.
        if (settings.filter == OptionSet.EFFECT_NONE) {
            return input;
        }
        // In this case the snapshot is saved with no filter and no message.
        if (settings.png_engine == 1 && "png".equals(jcbxFormat.getSelectedItem()) && (settings.filter == OptionSet.EFFECT_GREYSCALE || settings.filter == OptionSet.EFFECT_BLACK_AND_WHITE)) {
            return input; // grayscales not supported with PNGEncoder engine.
        }
        // Opaque RGB output; the grey and black-and-white branches replace it with their own image
        // types.
        BufferedImage output = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_INT_RGB);

        int w = input.getWidth();
        int h = input.getHeight();
        int count = w * h;
        // Pixels are copied in row order into one flat array, at index y * w + x. The colour
        // filters rewrite this array in place and then build a new image from it.
        int[] argb = new int[count];
        PixelGrabber grabber = new PixelGrabber(input, 0, 0, w, h, argb, 0, w);
        try {
            grabber.grabPixels();
        } catch (InterruptedException ex) {
        }

        // Each pixel goes through a warm-tinted matrix whose rows sum to 1.261, 1.113 and 0.847,
        // so bright pixels clip in red and green. White (255, 255, 255) becomes (321, 283, 215)
        // before clamping and (255, 255, 215) after. Saturation is then cut to 70 percent in HSB
        // space to soften the tint.
        if (settings.filter == OptionSet.EFFECT_SEPIA) { // sepia
            for (int i = 0; i < count; i++) {
                Color color = new Color(argb[i]);
                int red = (int) ((color.getRed() * .363) + (color.getGreen() * .739) + (color.getBlue() * .159));
                int green = (int) ((color.getRed() * .319) + (color.getGreen() * .656) + (color.getBlue() * .138));
                int blue = (int) ((color.getRed() * .242) + (color.getGreen() * .504) + (color.getBlue() * .101));
                // Only the upper bound needs a clamp, since all coefficients are positive and no
                // result can fall below 0.
                Color adjusted = new Color(red > 255 ? 255 : red, green > 255 ? 255 : green, blue > 255 ? 255 : blue);

                float[] hsb = new float[3];
                Color.RGBtoHSB(adjusted.getRed(), adjusted.getGreen(), adjusted.getBlue(), hsb);
                hsb[1] *= 0.7f;
                adjusted = Color.getHSBColor(hsb[0], hsb[1], hsb[2]);

                argb[i] = adjusted.getRGB();
            }
            // The rewritten array becomes an Image through a MemoryImageSource and is drawn onto
            // the RGB output. The values come from getRGB, so they are fully opaque.
            Image filtered = createImage(new MemoryImageSource(w, h, argb, 0, w));
            output.createGraphics().drawImage(filtered, 0, 0, null);
        } else if (settings.filter == OptionSet.EFFECT_BLACK_AND_WHITE) { // black and white
            // Convert to a binary image
            output = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_BYTE_BINARY);
            // Drawing into a one-bit image reduces every pixel to black or white.
            output.createGraphics().drawImage(input, 0, 0, null);
        } else if (settings.filter == OptionSet.EFFECT_GREYSCALE) { // grayscale
            // Convert to grayscale
            output = new BufferedImage(input.getWidth(), input.getHeight(), BufferedImage.TYPE_BYTE_GRAY);
            // Drawing into an 8-bit grey image keeps only the brightness of each pixel.
            output.createGraphics().drawImage(input, 0, 0, null);
        } else if (settings.filter == OptionSet.EFFECT_NEGATIVE) { // negatives
            // Invert colors
            for (int i = 0; i < count; i++) {
                Color color = new Color(argb[i]);
                // Each channel is mirrored around 255: (10, 200, 255) becomes (245, 55, 0).
                Color inverted = new Color(255 - color.getRed(), 255 - color.getGreen(), 255 - color.getBlue());
                argb[i] = inverted.getRGB();
            }
            Image filtered = createImage(new MemoryImageSource(w, h, argb, 0, w));
            output.createGraphics().drawImage(filtered, 0, 0, null);
        } else if (settings.filter == OptionSet.EFFECT_OIL_AND_GAS) { // oil and gas
            // Each pass smears colors along rows and adds random tint noise
            for (int rev = 0; rev < settings.reverb; rev++) {
                // Per-pass state: sample counts pixels since the last reset, prevR/G/B hold the
                // last blended channel values, offset is a random tint from 0 to 127, and
                // countdown gives 5 to 19 pixels until a new offset is drawn.
                int sample = 0,
                        prevR = 0,
                        prevG = 0,
                        prevB = 0,
                        offset = (int) (Math.random() * 128),
                        countdown = (int) (5 + Math.random() * 15);
                for (int i = 0; i < count; i++) {
                    Color color = new Color(argb[i]);
                    int r, g, b;
                    if (sample == 0) {
                        r = color.getRed();
                        prevR = r;
                        g = color.getGreen();
                        prevG = g;
                        b = color.getBlue();
                        prevB = b;
                    } else {
                        // A weighted running average with the previous pixel. With rev 1, a
                        // channel of 100 after a previous value of 200 gives (100 + 76) / 1.38 =
                        // 127. Higher pass numbers weight the previous value more, so the smearing
                        // grows with each pass.
                        r = (int) ((color.getRed() + prevR * 0.38f * rev) / (1.0f + 0.38f * rev));
                        prevR = r;
                        g = (int) ((color.getGreen() + prevG * 0.38f * rev) / (1.0f + 0.38f * rev));
                        prevG = g;
                        b = (int) ((color.getBlue() + prevB * 0.38f * rev) / (1.0f + 0.38f * rev));
                        prevB = b;
                    }
                    // The run restarts every 800 pixels of the flat array, whatever the image
                    // width, so streaks can cross row ends.
                    if (++sample == 800) {
                        sample = 0;
                    }

                    // Each channel is weighted 17 against the other two plus the offset. The
                    // divisors 21, 22 and 24 dim green and blue more than red: grey 100 with
                    // offset 0 becomes (90, 86, 79). The largest possible result, all channels 255
                    // with offset 127, gives 236, 226 and 207, so the values stay in the 0 to 255
                    // range that Color requires.
                    int outR = (int) ((r * 17 + g + b + offset) / 21.0f);
                    int outG = (int) ((g * 17 + r + b + offset) / 22.0f);
                    int outB = (int) ((b * 17 + r + g + offset) / 24.0f);
                    // When the countdown reaches zero, the next pixel gets a fresh tint and a
                    // fresh run length.
                    if (--countdown == 0) {
                        offset = (int) (Math.random() * 128);
                        countdown = (int) (5 + Math.random() * 15);
                    }

                    Color blended = new Color(outR, outG, outB);
                    argb[i] = blended.getRGB();
                }
            }
            Image filtered = createImage(new MemoryImageSource(w, h, argb, 0, w));
            output.createGraphics().drawImage(filtered, 0, 0, null);
        } else {
            // An unknown filter code returns the input unchanged.
            return input;
        }

        return output;
    }

    /**
     * Post popup to the tray window
     *
     * @param title Popup title
     * @param msg Popup message
     * @param type Popup type: 0 ERROR, 1 INFO, 3 WARNING, any other NONE
     */
    public void postPopup(String title, String msg, int type) {

        TrayIcon.MessageType dtype;
        // Type 2 is not mapped, so like any other unlisted value it gives NONE.
        switch (type) {
            case 0:
                dtype = TrayIcon.MessageType.ERROR;
                break;
            case 1:
                dtype = TrayIcon.MessageType.INFO;
                break;
            case 3:
                dtype = TrayIcon.MessageType.WARNING;
                break;
            default:
                dtype = TrayIcon.MessageType.NONE;
                break;
        }

        // Precondition: tricon must exist, and main creates it only when the system tray works.
        tricon.displayMessage(title, msg, dtype);
    }

    /**
     * Creates the popup menu, buttons, label and format combo box, then lays them out. The
     * constructor depends on these components existing once this returns, because it adds key
     * listeners to them.
     */
    private void initComponents() {

        jpmnOptions = new JPopupMenu();
        jmitArea = new JMenuItem();
        jmitFullScreen = new JMenuItem();
        jmitOptions = new JMenuItem();
        jchkTray = new JCheckBoxMenuItem();
        jchkTop = new JCheckBoxMenuItem();
        jmitAbout = new JMenuItem();
        jbtnSaveSnap = new JButton();
        jcbxFormat = new JComboBox<>();
        jbtnOptions = new JButton();
        jLabel1 = new JLabel();

        // The F1 to F4 accelerators shown on these items match the keys that formKeyTyped handles.
        jmitArea.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0));
        jmitArea.setText("Capture covered area");
        jmitArea.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jmitAreaActionPerformed(evt);
            }
        });
        jpmnOptions.add(jmitArea);

        jmitFullScreen.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F4, 0));
        jmitFullScreen.setText("Capture full screen");
        jmitFullScreen.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jmitFullScreenActionPerformed(evt);
            }
        });
        jpmnOptions.add(jmitFullScreen);

        jmitOptions.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F3, 0));
        jmitOptions.setText("Capture settings");
        jmitOptions.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jmitOptionsActionPerformed(evt);
            }
        });
        jpmnOptions.add(jmitOptions);

        // Checked by default. main then replaces this with the saved useTray value, or disables
        // the item when no tray is available.
        jchkTray.setSelected(true);
        jchkTray.setText("Minimize to tray");
        jchkTray.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jchkTrayActionPerformed(evt);
            }
        });
        jpmnOptions.add(jchkTray);

        jchkTop.setText("Always on top");
        jchkTop.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jchkTopActionPerformed(evt);
            }
        });
        jpmnOptions.add(jchkTop);

        jmitAbout.setAccelerator(KeyStroke.getKeyStroke(KeyEvent.VK_F1, 0));
        jmitAbout.setText("About");
        jmitAbout.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jmitAboutActionPerformed(evt);
            }
        });
        jpmnOptions.add(jmitAbout);

        // buildSkinsMenu builds the skin submenu once and caches it.
        jpmnOptions.add(buildSkinsMenu());

        // Closing is left to the window listener added in the constructor.
        setDefaultCloseOperation(javax.swing.WindowConstants.DO_NOTHING_ON_CLOSE);
        setTitle("DS Snapshot Maker");
        addKeyListener(new KeyAdapter() {
            @Override
            public void keyTyped(KeyEvent evt) {
                formKeyTyped(evt);
            }
        });

        jbtnSaveSnap.setText("Capture");
        jbtnSaveSnap.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbtnSaveSnapActionPerformed(evt);
            }
        });

        // These names serve as both file extensions and writer format names in takeSnap.
        jcbxFormat.setModel(new DefaultComboBoxModel<>(new String[]{"jpg", "png", "bmp"}));

        jbtnOptions.setText("...");
        jbtnOptions.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbtnOptionsActionPerformed(evt);
            }
        });

        jLabel1.setText("Out:");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // The stretchable gap, with a preferred width of 202, pushes the label and combo box to
        // the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addComponent(jbtnSaveSnap)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jbtnOptions, GroupLayout.PREFERRED_SIZE, 30, GroupLayout.PREFERRED_SIZE)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED, 202, Short.MAX_VALUE)
                        .addComponent(jLabel1)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(jcbxFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())
        );
        // The stretchable top gap, with a preferred height of 266, keeps the controls at the
        // bottom and leaves the rest of the frame as the see-through capture area.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addContainerGap(266, Short.MAX_VALUE)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jcbxFormat, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE)
                                        .addComponent(jLabel1))
                                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                        .addComponent(jbtnSaveSnap)
                                        .addComponent(jbtnOptions)))
                        .addContainerGap())
        );

        pack();
    }

    /**
     * GUI method
     */
    private void jbtnSaveSnapActionPerformed(ActionEvent evt) {
        // Captures the area covered by the frame, the same as F2.
        takeSnap(0);
    }

    /**
     * GUI method
     */
    private void jbtnOptionsActionPerformed(ActionEvent evt) {
        // Opens the menu just below the button's lower edge, lined up with its left side.
        jpmnOptions.show(jbtnOptions, 0, jbtnOptions.getHeight());
    }

    /**
     * GUI method
     */
    private void jmitAreaActionPerformed(ActionEvent evt) {
        takeSnap(0);
    }

    /**
     * GUI method
     */
    private void jmitFullScreenActionPerformed(ActionEvent evt) {
        takeSnap(1);
    }

    /**
     * GUI method
     */
    private void formKeyTyped(KeyEvent evt) {
        // Each key is tested on its own. F3 builds a new settings dialog on every press and hands
        // it the shared settings object.
        if (evt.getKeyCode() == KeyEvent.VK_F1) {
            showAbout();
        }
        if (evt.getKeyCode() == KeyEvent.VK_F2) {
            takeSnap(0);
        }
        if (evt.getKeyCode() == KeyEvent.VK_F3) {
            new SettingsPane(this, settings, true).setVisible(true);
        }
        if (evt.getKeyCode() == KeyEvent.VK_F4) {
            takeSnap(1);
        }
    }

    /**
     * GUI method
     */
    private void jchkTrayActionPerformed(ActionEvent evt) {
        // Only the flag changes. The iconify listener from main reads it on each minimise, so the
        // change applies the next time.
        settings.useTray = jchkTray.isSelected();
    }

    /**
     * GUI method
     */
    private void jchkTopActionPerformed(ActionEvent evt) {
        // Unlike the tray flag, this takes effect on the window at once.
        settings.allwaysOnTop = jchkTop.isSelected();
        setAlwaysOnTop(settings.allwaysOnTop);
    }

    /**
     * GUI method
     */
    private void jmitOptionsActionPerformed(ActionEvent evt) {
        new SettingsPane(this, settings, true).setVisible(true);
    }

    /**
     * GUI method
     */
    private void jmitAboutActionPerformed(ActionEvent evt) {
        showAbout();
    }

    /**
     * Load configuration file into an OptionSet structure
     *
     * @return the loaded options, defaults where the file has none
     */
    public static OptionSet loadPreferences() {
        // Starts from the OptionSet defaults, so fields missing from the file keep them; when
        // there is no prefs.cfg, the defaults are returned unchanged.
        OptionSet options = new OptionSet();
        File file = new File("prefs.cfg");
        if (file.exists()) {
            try (BufferedReader reader = new BufferedReader(new FileReader(file))) {
                String line;
                // Each line has the form name(value) or name(a,b,c), as savePreferences writes it,
                // and the field is found from the text before the first '('.
                while ((line = reader.readLine()) != null) {
                    try {
                        // An unknown name throws NoSuchFieldException, which is printed, and that
                        // line is skipped. A line with no '(' or a value that fails to parse
                        // throws something else instead; the outer handler catches it and loading
                        // stops, while fields set by earlier lines keep their values.
                        Field field = OptionSet.class.getDeclaredField(line.substring(0, line.indexOf("(")));
                        // Static fields are neither read here nor written by savePreferences.
                        if (Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        // Only int, String, float, boolean and int[] fields are read; fields of
                        // any other type keep their defaults.
                        if (field.getType().equals(int.class)) {
                            field.setInt(options, getInt(field.getName(), line, 0));
                        } else if (field.getType().equals(String.class)) {
                            field.set(options, getString(field.getName(), line, 0));
                        } else if (field.getType().equals(float.class)) {
                            field.setFloat(options, getFloat(field.getName(), line, 0));
                        } else if (field.getType().equals(boolean.class)) {
                            field.setBoolean(options, getBoolean(field.getName(), line, 0));
                        } else if (field.getType().equals(int[].class)) {
                            // An int array always gets exactly three entries, from items 0, 1 and
                            // 2.
                            field.set(options, new int[]{
                                getInt(field.getName(), line, 0),
                                getInt(field.getName(), line, 1),
                                getInt(field.getName(), line, 2)
                            });
                        }
                    } catch (NoSuchFieldException ex) {
                        ex.printStackTrace();
                    }
                }
            } catch (Exception ex) {
                System.err.println("Error loading preferences: " + ex.toString());
            }
        }
        return options;
    }

    /**
     * Save configuration file
     *
     * @param options OptionSet structure with setup data
     */
    public static void savePreferences(OptionSet options) {
        try {
            File file = new File("prefs.cfg");
            // A PrintWriter opened on a File truncates it, so prefs.cfg ends up holding only the
            // current values.
            PrintWriter writer = new PrintWriter(file);
            Field[] fields = OptionSet.class.getDeclaredFields();

            // Each non-static field of a supported type writes one line; an int field filter
            // holding 3, for example, writes filter(3). A null String writes the text null, which
            // loading then reads back as that text.
            for (Field field : fields) {
                if (Modifier.isStatic(field.getModifiers())) {
                    continue;
                }
                if (field.getType().equals(int.class)) {
                    writer.println(field.getName() + "(" + field.getInt(options) + ")");
                } else if (field.getType().equals(String.class)) {
                    writer.println(field.getName() + "(" + field.get(options) + ")");
                } else if (field.getType().equals(float.class)) {
                    writer.println(field.getName() + "(" + field.getFloat(options) + ")");
                } else if (field.getType().equals(boolean.class)) {
                    writer.println(field.getName() + "(" + field.getBoolean(options) + ")");
                } else if (field.getType().equals(int[].class)) {
                    int[] data = (int[]) field.get(options);
                    // Only the first three entries are written, comma-separated, as in
                    // name(10,20,30).
                    writer.println(field.getName() + "(" + data[0] + "," + data[1] + "," + data[2] + ")");
                }
            }
            writer.close();
        } catch (Exception exception) {
            // Any failure, such as a reflection error or an array shorter than three, ends saving
            // and is only printed.
            System.err.println("Error saving preferences: " + exception.toString());
        }
    }

    /**
     * Throws NumberFormatException when the item is empty or not a number; loadPreferences lets
     * that reach its outer handler.
     */
    public static int getInt(String name, String line, int index) {
        return Integer.parseInt(getString(name, line, index));
    }

    public static float getFloat(String name, String line, int index) {
        return Float.parseFloat(getString(name, line, index));
    }

    /**
     * Gives true only for "true" in any letter case, and false for everything else, including an
     * empty item.
     */
    public static boolean getBoolean(String name, String line, int index) {
        return Boolean.parseBoolean(getString(name, line, index));
    }

    /**
     * Returns item number index from between the parentheses. The scan starts one character past
     * the name, just after '('; at each ',' or ')' the item counter goes up and the separator is
     * skipped. For name "color", line "color(10,20,30)" and index 1: positions 6 and 7 belong to
     * item 0, the ',' at 8 moves to item 1 at position 9, and "20" is collected until the ',' at
     * 11. An index past the last item returns "".
     */
    public static String getString(String name, String line, int index) {
        int fieldIndex = 0;
        String value = "";
        for (int pos = name.length() + 1; pos < line.length(); pos++) {
            String ch = "" + line.charAt(pos);
            if (ch.equals(",") || ch.equals(")")) {
                fieldIndex++;
                pos++;
            }
            if (fieldIndex == index) {
                value += line.charAt(pos);
            }
        }
        return value;
    }

    private void showAbout() {
        JOptionPane.showMessageDialog(null, "DS Snapshot Maker v0.5\n"
                + "DragShot Software ~ 2015", "About", JOptionPane.INFORMATION_MESSAGE);
    }

    /**
     * @param args Command-line arguments
     */
    public static void main(String args[]) {
        // Preferences come first, since the skin and flags are needed before the frame exists.
        final OptionSet options = loadPreferences();

        // Check if per-pixel translucency is available on this machine
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gd = ge.getDefaultScreenDevice();

        // On a version string starting with "1.6", translucency support is not queried. Both
        // failure branches clear nativeTrans before the frame is built, since the constructor
        // reads it.
        if (System.getProperty("java.version").startsWith("1.6")) {
            JOptionPane.showMessageDialog(null, "Per-pixel translucency is currently not supported.\n"
                    + "Please upgrade your platform to Java7 to support this feature.", "Startup error", JOptionPane.INFORMATION_MESSAGE);
            nativeTrans = false;
        } else if (!gd.isWindowTranslucencySupported(GraphicsDevice.WindowTranslucency.PERPIXEL_TRANSLUCENT)) {
            System.err.println("Error while starting: Per-pixel translucency is not supported.");
            JOptionPane.showMessageDialog(null, "Per-pixel translucency is currently not supported.\n"
                    + "Please check your video settings.", "Startup error", JOptionPane.ERROR_MESSAGE);
            nativeTrans = false;
        }

        // All Swing objects are created on the event dispatch thread.
        EventQueue.invokeLater(new Runnable() {
            @Override
            public void run() {
                // The skin and decoration defaults must be set before the frame is constructed,
                // because they apply to windows created afterwards.
                SubstanceLookAndFeel.setSkin(options.chosenLookAndFeel);
                JFrame.setDefaultLookAndFeelDecorated(true);
                JDialog.setDefaultLookAndFeelDecorated(true);
                final SnapMaker main = new SnapMaker(options);

                // Start tray window
                if (SystemTray.isSupported()) {
                    // Any exception during tray setup goes to the catch below, which turns the
                    // tray option off.
                    try {
                        main.jchkTray.setEnabled(true);
                        main.jchkTray.setSelected(main.settings.useTray);
                        SystemTray tray = SystemTray.getSystemTray();
                        Image icon = Toolkit.getDefaultToolkit().createImage(SnapMaker.class.getResource("win1.png"));

                        PopupMenu menu = new PopupMenu();

                        MenuItem openop = new MenuItem("Open capture window");
                        openop.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                if (!nativeTrans) {
                                    main.backpane.updateBackground();
                                }
                                main.setVisible(true);
                                // Clearing only the ICONIFIED bit keeps the other state bits, so
                                // ICONIFIED together with MAXIMIZED_BOTH becomes MAXIMIZED_BOTH
                                // and a maximised window comes back maximised.
                                int state = main.getExtendedState();
                                state &= ~JFrame.ICONIFIED;
                                main.setExtendedState(state);
                                main.requestFocus();
                            }
                        });
                        MenuItem captop = new MenuItem("Capture full screen");
                        captop.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                main.takeSnap(1);
                            }
                        });
                        MenuItem aboutop = new MenuItem("About");
                        aboutop.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                main.showAbout();
                            }
                        });
                        MenuItem exitop = new MenuItem("Exit");
                        exitop.addActionListener(new ActionListener() {
                            @Override
                            public void actionPerformed(ActionEvent e) {
                                // options is the same object as main.settings, so everything
                                // changed in the window gets saved.
                                savePreferences(options);
                                System.exit(0);
                            }
                        });
                        menu.add(openop);
                        menu.add(captop);
                        menu.add(aboutop);
                        menu.add(exitop);
                        main.tricon = new TrayIcon(icon, "DS Snapshot Maker", menu);
                        main.tricon.addMouseListener(new MouseAdapter() {
                            @Override
                            public void mouseClicked(MouseEvent evt) {
                                // Only a left-button double click restores the window. It does
                                // what the Open item does, but without asking for focus.
                                if (evt.getClickCount() == 2 && evt.getButton() == MouseEvent.BUTTON1) {
                                    if (main != null) {
                                        if (!nativeTrans) {
                                            main.backpane.updateBackground();
                                        }
                                        main.setVisible(true);
                                        int state = main.getExtendedState();
                                        state &= ~JFrame.ICONIFIED;
                                        main.setExtendedState(state);
                                    }
                                }
                            }
                        });
                        // The icon is added before the iconify listener, so if adding fails,
                        // minimising stays an ordinary iconify.
                        tray.add(main.tricon);
                        main.addWindowListener(new WindowAdapter() {
                            @Override
                            public void windowIconified(WindowEvent evt) {
                                // useTray is read on each minimise. When it is set, the frame is
                                // hidden and an INFO popup (type 1) points to the tray icon.
                                if (main.settings.useTray) {
                                    main.setVisible(false);
                                    main.postPopup("DS Snapshot Maker",
                                            "There's an icon available in the System tray. You can\n"
                                            + "invoke this tool anytime from here to take snapshots.", 1);
                                }
                            }
                        });
                    } catch (Exception ex) {
                        JOptionPane.showMessageDialog(null, "There has been an error while opening a system tray:\n" + ex.toString()
                                + "\n\nThe system tray wont be available.", "Startup error", JOptionPane.ERROR_MESSAGE);
                        ex.printStackTrace();
                        // The option is disabled and useTray cleared, so minimising never hides
                        // the window with no icon left to restore it; the cleared flag is also the
                        // value that gets saved.
                        main.jchkTray.setEnabled(false);
                        main.jchkTray.setSelected(false);
                        main.settings.useTray = false;
                    }
                } else {
                    main.jchkTray.setEnabled(false);
                    main.jchkTray.setSelected(false);
                    main.settings.useTray = false;
                }

                // The frame is shown last, once the tray and its listeners are ready.
                main.setVisible(true);
            }
        });
    }
    /**
     * Built once by buildSkinsMenu and reused on later calls.
     */
    private JMenu jmenSkins;
    /**
     * One check box per installed skin, in the order of getAllSkins().values(); SkinSwitcher walks
     * this array to keep a single box checked.
     */
    private JCheckBoxMenuItem[] jmchkSkins;

    protected JMenu buildSkinsMenu() {
        String currentUIClassName;

        if (jmenSkins == null) {
            jmenSkins = new JMenu();
            jmenSkins.setName("jmenSkins");
            jmenSkins.setToolTipText("Choose a skin from the Substance package");
            jmenSkins.setText("Substance Skin");

            // The current skin's class name is compared with each entry's class name to decide
            // which box starts checked.
            SubstanceSkin currentSkin = SubstanceLookAndFeel.getCurrentSkin(null);
            if (currentSkin != null) {
                currentUIClassName = currentSkin.getClass().getName();
            } else {
                currentUIClassName = "\043NaN";
            }

            int i = 0;
            Collection<SkinInfo> values =
                    SubstanceLookAndFeel.getAllSkins().values();
            jmchkSkins = new JCheckBoxMenuItem[values.size()];
            for (Iterator<SkinInfo> it = values.iterator(); it.hasNext(); i++) {
                SkinInfo skin = it.next();
                jmchkSkins[i] = new JCheckBoxMenuItem();
                jmchkSkins[i].setName("newMenuItem_" + i);
                jmchkSkins[i].setText(skin.getDisplayName());
                jmchkSkins[i].setToolTipText("Switch skin to " + skin.getDisplayName());

                String uiClassName = skin.getClassName();
                if (uiClassName.equals(currentUIClassName)) {
                    jmchkSkins[i].setSelected(true);
                }

                // Each item gets its own switcher, holding that item and its skin class name.
                jmchkSkins[i].addActionListener(
                        new SkinSwitcher(jmchkSkins[i], uiClassName));
                jmenSkins.add(jmchkSkins[i]);
            }
        }

        return jmenSkins;
    }

    /**
     * Handles a click on one skin item: it checks that item alone, applies the skin and stores the
     * choice.
     */
    private final class SkinSwitcher implements ActionListener {

        private String uiClassName;
        private JCheckBoxMenuItem parent;

        public SkinSwitcher(final JCheckBoxMenuItem parent, final String uiClassName) {
            this.uiClassName = uiClassName;
            this.parent = parent;
        }

        /**
         * The boxes are not grouped, so single selection is kept by hand: the clicked box is
         * checked and every other one cleared.
         */
        private void setSelection() {
            for (int i = 0; i < jmchkSkins.length; i++) {
                if (jmchkSkins[i] == parent) {
                    jmchkSkins[i].setSelected(true);
                } else {
                    jmchkSkins[i].setSelected(false);
                }
            }
        }

        @Override
        public void actionPerformed(final ActionEvent event) {
            setSelection();
            SubstanceLookAndFeel.setSkin(uiClassName);
            // Stored in settings so savePreferences keeps it, and main applies it on the next
            // start.
            settings.chosenLookAndFeel = uiClassName;
            // The background is taken from the skin, so it is read again and applied with the same
            // alpha of 50 as in the constructor.
            bg = getSubstanceBackground();
            if (nativeTrans) {
                setBackground(new Color(bg.getRed(), bg.getGreen(), bg.getBlue(), 50));
            } else {
                backpane.setBackground(bg);
            }

        }
    }

    private Color getSubstanceBackground() {
        // The default-state background fill of the current skin's scheme for this frame is the
        // colour both translucency modes tint with.
        return SubstanceLookAndFeel.getCurrentSkin().getColorScheme(this, ComponentState.DEFAULT).getBackgroundFillColor();
    }
    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JButton jbtnOptions;
    private JButton jbtnSaveSnap;
    /**
     * Holds the format names; takeSnap and applyFilters read its selection as a string.
     */
    private JComboBox jcbxFormat;
    private JCheckBoxMenuItem jchkTop;
    private JCheckBoxMenuItem jchkTray;
    private JMenuItem jmitAbout;
    private JMenuItem jmitArea;
    private JMenuItem jmitFullScreen;
    private JMenuItem jmitOptions;
    /**
     * Opened under the "..." button; it holds the capture, settings, tray, always-on-top, about
     * and skin items.
     */
    private JPopupMenu jpmnOptions;
    // End of variables declaration
}
