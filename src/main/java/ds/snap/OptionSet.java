package ds.snap;

public class OptionSet {

    /**
     * Values for filter; a new effect gets mode 2 unless toPNGEncoder adds a case.
     */
    public final static int EFFECT_NONE = 0;
    public final static int EFFECT_GREYSCALE = 1;
    public final static int EFFECT_SEPIA = 2;
    public final static int EFFECT_BLACK_AND_WHITE = 3;
    public final static int EFFECT_NEGATIVE = 4;
    public final static int EFFECT_OIL_AND_GAS = 5;

    /* EFFET UTILISE EN COURS. cf EFFECT_xxxx */
    int filter = 0;
    /* COULEUR DU REGLAGE SEPIA.
    sepia[0] = RED
    sepia[1] = GREEN
    sepia[2] = BLUE
     */
    int[] sepia = new int[]{200, 0, 0};
    /* INDICE DE REGLAGE DE L'EFFET REVERB */
    int reverb = 4;
    /* FACTEUR DE QUALITE APPLIQUE A LA COMPRESSION JPEG */
    float JPEG_quality = 80f / 100f;
    /* COMPRESSION DU PNG : 0 : NOMPRESS, 1 : PNGTOJAVA, 2 : SNAP ENGINE */
    int png_engine = 0;

    /* INDIQUE SI LA COMPRESSION PNG EST FAITE BA JAVA */
    boolean compress_png = false;

    /* LOOK AND FEELS DE LA SNAP BOX */
    String chosenLookAndFeel = "org.pushingpixels.substance.api.skin.NebulaSkin";

      /**
     * LA SNAPBOX SE MET PAR DESSUS TOUTES LES AUTRES FENETRES. SI NON,
     * ELLE SE MET DERRIERE TOUTES LES AUTRES.
    */
    boolean allwaysOnTop = false;
  
     /* TRAY IS ON */
    boolean useTray = true;

    /**
     * Picks the PNG encoder colour mode from the current filter; only greyscale and
     * black-and-white get their own mode.
     */
    public byte toPNGEncoder() {
        /* Mode couleur de l'encodeur Png selon l'effet */
        switch (filter) {
            case EFFECT_GREYSCALE:
                return 1;
            case EFFECT_BLACK_AND_WHITE:
                return 0;
            // Every other filter value, including none, sepia, negative, reverb and out-of-range
            // ones, maps to 2.
            default:
                return 2;
        }
    }
    
}
