package com.garmetro.minangfranfauzan;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Starts the app under Robolectric, its host here, as a user opens it: the launcher activity with
 * the services it starts and binds. Prints the board's titles and saves a screenshot.
 * Settings (-D): playlist=FILE, a saved playlist that the app loads instead of expanding its
 * default board (its tracks may name a sound host on this machine); screenshot=FILE, where the
 * PNG goes (target/screenshot.png).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        String playlist = System.getProperty("playlist");
        if (playlist != null && !playlist.isEmpty()) {
            Files.copy(new File(playlist).toPath(),
                    app.getFileStreamPath(Audioplayer_1593133518_eb261d0d77.PLAYLIST_FILENAME).toPath());
        }
        Host host = new Host(app);
        host.bind(AudioCacheService.class);
        Audioplayer_1593133518_eb261d0d77 activity =
                Robolectric.buildActivity(Audioplayer_1593133518_eb261d0d77.class).setup().get();
        final RecyclerView board = activity.findViewById(R.id.board);
        host.runUntil(() -> board.getChildCount() > 0, 10000);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));

        System.out.println(activity.getTitle());
        for (int i = 0; i < board.getChildCount(); i++) {
            System.out.println("[ " + ((TextView) board.getChildAt(i)).getText() + " ]");
        }

        View screen = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        File png = new File(System.getProperty("screenshot", "target/screenshot.png")).getAbsoluteFile();
        try (OutputStream out = new FileOutputStream(png)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screenshot: " + png);
    }
}
