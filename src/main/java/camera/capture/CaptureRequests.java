/*
 * Builds two candidate output combinations for a capture session. Each pairs a PRIV stream from
 * the preview source with a still-image stream from the image source: JPEG in the first set and
 * JPEG_R in the second. Each output is built through f_2.d with N0_2.e. Two static j_2 configs are
 * also kept, built from a_2 with 5 and 6.
 */
package camera.capture;

import J.f_2;

import K.I0_2;
import K.J0_2;
import K.L0_2;
import K.N0_2;

import R.a_2;

import k4.j_2;

import java.util.ArrayList;

public abstract class CaptureRequests {

    public static final j_2 firstConfig = new j_2(new a_2(5));

    public static final j_2 secondConfig = new j_2(new a_2(6));

    public static ArrayList buildOutputSets(final J0_2 previewSource, final J0_2 imageSource) {
        ArrayList<I0_2> outputBuilders = new ArrayList<>();

        I0_2 PRIVAndJPEG = new I0_2();
        PRIVAndJPEG.a(f_2.d(L0_2.PRIV, previewSource, N0_2.e));
        PRIVAndJPEG.a(f_2.d(L0_2.JPEG, imageSource, N0_2.e));
        outputBuilders.add(PRIVAndJPEG);

        I0_2 PRIVAndJPEG_R = new I0_2();
        PRIVAndJPEG_R.a(f_2.d(L0_2.PRIV, previewSource, N0_2.e));
        PRIVAndJPEG_R.a(f_2.d(L0_2.JPEG_R, imageSource, N0_2.e));
        outputBuilders.add(PRIVAndJPEG_R);

        return outputBuilders;

    }

}
