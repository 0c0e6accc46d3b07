/*
 * Builds two candidate output combinations for a capture session. Each pairs a PRIV stream of the
 * preview size with a still-image stream of the image size: JPEG in the first set and
 * JPEG_R in the second. Each output is created with the default stream use case. Two static j_2
 * configs are also kept, built from a_2 with 5 and 6.
 */
package camera.capture;

import androidx.camera.core.impl.SurfaceCombination;
import androidx.camera.core.impl.SurfaceConfig;

import R.a_2;

import k4.j_2;

import java.util.ArrayList;

public abstract class CaptureRequests {

    public static final j_2 firstConfig = new j_2(new a_2(5));

    public static final j_2 secondConfig = new j_2(new a_2(6));

    public static ArrayList buildOutputSets(final SurfaceConfig.ConfigSize previewSize, final SurfaceConfig.ConfigSize imageSize) {
        ArrayList<SurfaceCombination> combinations = new ArrayList<>();

        SurfaceCombination PRIVAndJPEG = new SurfaceCombination();
        PRIVAndJPEG.addSurfaceConfig(SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, previewSize, SurfaceConfig.DEFAULT_STREAM_USE_CASE));
        PRIVAndJPEG.addSurfaceConfig(SurfaceConfig.create(SurfaceConfig.ConfigType.JPEG, imageSize, SurfaceConfig.DEFAULT_STREAM_USE_CASE));
        combinations.add(PRIVAndJPEG);

        SurfaceCombination PRIVAndJPEG_R = new SurfaceCombination();
        PRIVAndJPEG_R.addSurfaceConfig(SurfaceConfig.create(SurfaceConfig.ConfigType.PRIV, previewSize, SurfaceConfig.DEFAULT_STREAM_USE_CASE));
        PRIVAndJPEG_R.addSurfaceConfig(SurfaceConfig.create(SurfaceConfig.ConfigType.JPEG_R, imageSize, SurfaceConfig.DEFAULT_STREAM_USE_CASE));
        combinations.add(PRIVAndJPEG_R);

        return combinations;

    }

}
