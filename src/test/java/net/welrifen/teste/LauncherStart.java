/*
 * Opens the launcher under Robolectric against a local web server serving stubs/site, after
 * reporting plenty of free storage, and waits for its first feed and file check. It then prints
 * each visible part of the screen as a line of text, and draws the whole layout into a PNG. The
 * server stays up until the end, whatever fails.
 */
package net.welrifen.teste;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.LinearLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubs.WebServer;

/**
 * The start command (see README): opens LauncherActivity in Robolectric against the stand-in web
 * server serving stubs/site, waits for its first feed and file check, prints what the screen shows
 * and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "pt-rBR-w800dp-h360dp-land-xhdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherStart {
    @Test
    public void start() throws Exception {
        // The server is up before the activity starts, so the first feed request and the file
        // check both reach it.
        WebServer web = WebServer.start(new File("stubs/site"));
        try {
            // Free space is reported before launch, because the file check reads it while the
            // activity starts.
            Harness.roomyStorage();
            LauncherActivity a = Harness.launch().get();
            System.out.println("== WelriFen launcher ==");
            System.out.println("Servidor: " + a.serverStatusText.getText());
            // A hidden event card prints "(nenhum)" rather than its stale title and time.
            System.out.println("Evento: " + (a.eventCard.getVisibility() == View.VISIBLE
                    ? a.eventTitle.getText() + " " + a.eventTime.getText() : "(nenhum)"));
            for (int i = 0; i < a.newsList.getChildCount(); i++) {
                System.out.println("Nota: " + Harness.texts(a.newsList.getChildAt(i)));
            }
            System.out.println("Links: " + a.feed.discordLink + "  " + a.feed.whatsappLink);
            System.out.println("Status: " + a.updateText.getText() + " " + a.progressText.getText());
            System.out.println("Info: " + a.serverInfoText.getText());
            System.out.println("Botão: " + a.playButton.getText()
                    + (a.retryButton.getVisibility() == View.VISIBLE ? "  +  " + a.retryButton.getText() : ""));
            View root = a.rootLayout;
            // 1600 x 720 pixels is the configured 800dp x 360dp at xhdpi, where one dp is two
            // pixels. Laying the view out at that size matches the screen that the qualifiers
            // describe.
            root.measure(View.MeasureSpec.makeMeasureSpec(1600, View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY));
            root.layout(0, 0, 1600, 720);
            Bitmap shot = Bitmap.createBitmap(1600, 720, Bitmap.Config.ARGB_8888);
            // The canvas gets real pixels only because the class runs in NATIVE graphics mode.
            root.draw(new android.graphics.Canvas(shot));
            // The path is resolved against the working directory. FileOutputStream throws if the
            // target folder does not exist.
            File png = new File("target/launcher.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                shot.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Tela: " + png.getAbsolutePath());
        } finally {
            web.stop();
        }
    }
}
