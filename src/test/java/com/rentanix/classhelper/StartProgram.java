package com.rentanix.classhelper;

import android.media.MediaFormat;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaCodec;

/**
 * The program's start (README): the manifest's App, then the launcher intent to MainActivity; the
 * looper, threads and sockets run for start.seconds, then every window is written to start.out as
 * a PNG and the visible texts are printed. start.server (ip:port) points the settings at a teacher.
 * The device's H.264 decoder takes the teacher's mirror packets; it shows no picture.
 * Not a test: surefire runs it only when asked by name (-Dtest=StartProgram).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = ProgramHost.ShadowDisplaySurfaceView.class)
public class StartProgram {
    @Test
    public void start() throws Exception {
        String server = System.getProperty("start.server", "");
        if (server.contains(":")) {
            App.DB.SVR_IP = server.substring(0, server.indexOf(':'));
            App.DB.SVR_PORT = MessageDB.toInt(server.substring(server.indexOf(':') + 1), MessageDB.DEF_PORT);
            App.DB.setCFG();
        }
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new ShadowMediaCodec.CodecConfig(65536, 65536, (in, out) -> out.put(in)));
        ProgramHost host = new ProgramHost();
        host.launch();
        host.run(1000L * Integer.getInteger("start.seconds", 10));
        ProgramHost.dump(new File(System.getProperty("start.out", "target/start")));
        for (android.content.Intent i : host.others) System.out.println("-- outside the program: " + i);
    }
}
