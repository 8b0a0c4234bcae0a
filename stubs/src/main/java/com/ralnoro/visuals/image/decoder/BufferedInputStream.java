// Stand-in for the vendor's visuals library (not available from any registry):
// its image decoder's buffered input stream, which the project uses as a plain
// buffered stream (to read a properties file).
package com.ralnoro.visuals.image.decoder;

import java.io.InputStream;

/**
 * A buffered input stream.
 */
public class BufferedInputStream extends java.io.BufferedInputStream
{
    public BufferedInputStream(InputStream in)
    {
        super(in);
    }
}
