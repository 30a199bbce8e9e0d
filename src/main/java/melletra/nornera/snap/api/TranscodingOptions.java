/*
 * Mutable holder of transcoding settings: an output type code and an optional output size, both
 * set through setters and shown by toString.
 */
package melletra.nornera.snap.api;

import java.awt.Dimension;

public class TranscodingOptions {
    /** output types */
    private int fOutputType;
    /** re-scaling is required, original image size if size is null */
    private Dimension fOutputSize;

    public int getOutputType() {
        return fOutputType;
    }

    public void setOutputType(int outputType) {
        fOutputType = outputType;
    }

    public Dimension getOutputSize() {
        return fOutputSize;
    }

    public void setOutputSize(Dimension outputSize) {
        fOutputSize = outputSize;
    }

    /**
     * A size left unset prints as null, and a type never set prints as 0.
     */
    public String toString() {
        return "TranscodingOptions [fOutputType=" + fOutputType + ", fOutputSize=" + fOutputSize + "]";
    }
}
