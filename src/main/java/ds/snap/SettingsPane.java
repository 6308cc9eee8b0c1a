/*
 * Dialog that copies four capture fields of a shared OptionSet into its controls, lets the user
 * change them, and writes them back only when OK is pressed. The constructor builds the controls,
 * loads the current values into them and centres the dialog over its parent. OK copies all four
 * back into the same OptionSet object and disposes; Cancel or the close box disposes without
 * writing. Because the constructor keeps the caller's OptionSet reference, any reader of that
 * object sees the new values as soon as OK has run.
 */
package ds.snap;

import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.DefaultComboBoxModel;
import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JSpinner;
import javax.swing.LayoutStyle;
import javax.swing.SpinnerNumberModel;

/**
 * Capture settings dialog: edits the OptionSet fields that the capture reads.
 */
public class SettingsPane extends JDialog {

    /**
     * The caller's OptionSet object itself, so OK writes straight into it.
     */
    OptionSet settings;

    /**
     * When modal is true, setVisible(true) on this dialog blocks its caller until OK, Cancel or
     * the close box disposes it.
     */
    public SettingsPane(Frame parent, OptionSet settings, boolean modal) {
        super(parent, modal);
        this.settings = settings;

        // Must run before the values are loaded below, because it creates the controls those lines
        // use; before it they are all null.
        initComponents();

        // The effect list is in EFFECT_ order, so the selected index is the filter value.
        jcbxFilter.setSelectedIndex(settings.filter);
        // These settings replace the model defaults of 4 passes and quality 80 set in
        // initComponents; a filter value outside -1 to 5 makes setSelectedIndex throw
        // IllegalArgumentException, since the list has six entries.
        jspnReverb.setValue(settings.reverb);
        // Quality is kept as a fraction and shown as a percent, e.g. 0.35 is shown as 35; the
        // value must reach the spinner as an Integer because OK casts it back to Integer.
        jspnQuality.setValue(Math.round(settings.JPEG_quality * 100));
        // Index 0 is ImageIO and 1 is PNGEncoder, in the order of the list built in
        // initComponents.
        jcbxPngEngine.setSelectedIndex(settings.png_engine);
        // Runs after pack in initComponents, so the dialog's size is known when it is centred; a
        // null parent centres it on the screen.
        setLocationRelativeTo(parent);
    }

    /**
     * Creates the controls, fills the list and spinner models, wires both buttons and lays
     * everything out in a label column and a field column, then packs the dialog to its preferred
     * size.
     */
    private void initComponents() {

        jLabel1 = new JLabel();
        jcbxFilter = new JComboBox<>();
        jLabel2 = new JLabel();
        jspnReverb = new JSpinner();
        jLabel3 = new JLabel();
        jspnQuality = new JSpinner();
        jLabel4 = new JLabel();
        jcbxPngEngine = new JComboBox<>();
        jbtnOK = new JButton();
        jbtnCancel = new JButton();

        // The close box disposes the dialog just as Cancel does, leaving the OptionSet untouched.
        setDefaultCloseOperation(javax.swing.WindowConstants.DISPOSE_ON_CLOSE);
        setTitle("Capture settings");
        setResizable(false);

        jLabel1.setText("Effect:");

        // The order of these six names is the index order used as the filter value by the
        // constructor and by OK.
        jcbxFilter.setModel(new DefaultComboBoxModel<>(new String[]{"None", "Greyscale", "Sepia", "Black and white", "Negative", "Oil and gas"}));

        jLabel2.setText("Oil and gas passes:");

        // Passes from 0 to 100 in steps of 1.
        jspnReverb.setModel(new SpinnerNumberModel(4, 0, 100, 1));

        jLabel3.setText("JPEG quality:");

        // Percent from 0 to 100; the arrows move by 5, and OK divides the held value by 100, so 80
        // becomes 0.8.
        jspnQuality.setModel(new SpinnerNumberModel(80, 0, 100, 5));

        jLabel4.setText("PNG engine:");

        jcbxPngEngine.setModel(new DefaultComboBoxModel<>(new String[]{"ImageIO", "PNGEncoder"}));

        jbtnOK.setText("OK");
        jbtnOK.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbtnOKActionPerformed(evt);
            }
        });

        jbtnCancel.setText("Cancel");
        jbtnCancel.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent evt) {
                jbtnCancelActionPerformed(evt);
            }
        });

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Labels share one column and fields another beside it; the combo boxes may stretch to
        // Short.MAX_VALUE to fill the field column, and a zero-minimum flexible gap pushes OK and
        // Cancel to the right edge.
        layout.setHorizontalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                .addGroup(layout.createSequentialGroup()
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jLabel1)
                                                .addComponent(jLabel2)
                                                .addComponent(jLabel3)
                                                .addComponent(jLabel4))
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                                                .addComponent(jcbxFilter, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)
                                                .addComponent(jspnReverb)
                                                .addComponent(jspnQuality)
                                                .addComponent(jcbxPngEngine, 0, GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE)))
                                .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                                        .addGap(0, 0, Short.MAX_VALUE)
                                        .addComponent(jbtnOK)
                                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                                        .addComponent(jbtnCancel)))
                        .addContainerGap())
        );
        // Each label sits on a common baseline with its control, rows are separated by related
        // gaps, and a wider unrelated gap comes before the button row.
        layout.setVerticalGroup(
                layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                .addGroup(layout.createSequentialGroup()
                        .addContainerGap()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel1)
                                .addComponent(jcbxFilter, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel2)
                                .addComponent(jspnReverb, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel3)
                                .addComponent(jspnQuality, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jLabel4)
                                .addComponent(jcbxPngEngine, GroupLayout.PREFERRED_SIZE, GroupLayout.DEFAULT_SIZE, GroupLayout.PREFERRED_SIZE))
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                                .addComponent(jbtnOK)
                                .addComponent(jbtnCancel))
                        .addContainerGap())
        );

        // Fixes the dialog at its layout size, since setResizable(false) was set above.
        pack();
    }

    /**
     * GUI method
     */
    private void jbtnOKActionPerformed(ActionEvent evt) {
        // The values go into the OptionSet that SnapMaker captures with and saves on exit.
        settings.filter = jcbxFilter.getSelectedIndex();
        // The spinner models were built from int values, so they hold Integers and these casts
        // succeed.
        settings.reverb = (Integer) jspnReverb.getValue();
        // Dividing the int by a float keeps the fraction, e.g. 35 / 100f = 0.35; dividing by the
        // int 100 would give 0 for every value below 100.
        settings.JPEG_quality = (Integer) jspnQuality.getValue() / 100f;
        settings.png_engine = jcbxPngEngine.getSelectedIndex();
        // Disposal comes after all four writes, so a modal caller resuming here sees all the new
        // values at once.
        dispose();
    }

    /**
     * GUI method
     */
    private void jbtnCancelActionPerformed(ActionEvent evt) {
        // The control values are discarded and the OptionSet keeps what the constructor loaded.
        dispose();
    }
    // Variables declaration - do not modify
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel jLabel3;
    private JLabel jLabel4;
    private JButton jbtnCancel;
    private JButton jbtnOK;
    private JComboBox<String> jcbxFilter;
    private JComboBox<String> jcbxPngEngine;
    private JSpinner jspnQuality;
    private JSpinner jspnReverb;
    // End of variables declaration
}
