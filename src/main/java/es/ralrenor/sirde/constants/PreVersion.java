/*
 * Holds a title text, a dark red header color and two view ids, all as static constants.
 */
package es.ralrenor.sirde.constants;

import android.graphics.Color;

import es.ralrenor.sirde.R;

public class PreVersion {
    public static final String TITLE_TEXT = "SIRDE PRUEBAS ***";
    public static final int HEADER_BG_COLOR = Color.rgb(136, 29, 29);//col#881D1D
    public static final int[] CONTAINERS = {R.id.sirde_title, R.id.sirde_title_container};
}
