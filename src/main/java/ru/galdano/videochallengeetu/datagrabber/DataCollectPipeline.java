/*
 * Mutable holder for a source video Uri, a source image Uri with its name, and a raw report
 * string; each field starts null and each setter overwrites it without checks.
 */
package ru.galdano.videochallengeetu.datagrabber;

import android.net.Uri;

public class DataCollectPipeline {

    private Uri _srcVideo = null;
    private Uri _srcImage = null;
    private String _imageName = null;

    /**
     * Kept as an unparsed string, so callers must handle null until it is set.
     */
    private String _rawASReport = null;

    public Uri getSrcVideo() {
        return _srcVideo;
    }

    public void setSrcVideo(Uri value) {
        this._srcVideo = value;
    }

    public Uri getSrcImage() {
        return _srcImage;
    }

    public void setSrcImage(Uri value) {
        this._srcImage = value;
    }

    public String getRawASReport() {
        return _rawASReport;
    }

    public void setRawASReport(String value) {
        this._rawASReport = value;
    }

    public String getImageName() {
        return _imageName;
    }

    public void setImageName(String value) {
        this._imageName = value;
    }
}
