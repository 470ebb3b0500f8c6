package com.mivorio.dev794332.app934587;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
    private HttpServer server;
    private volatile String page;
    private StreamInfo loaded;
    private String errorUrl;
    private int errorStatus;

    private final MetadataTask.LoadCallback streamCallback = new MetadataTask.LoadCallback() {
        @Override
        public void onLoaded(StreamInfo info) {
            loaded = info;
        }

        @Override
        public void onError(String url, int status) {
            errorUrl = url;
            errorStatus = status;
        }
    };

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/7.html", exchange -> {
            byte[] body = page.getBytes("UTF-8");
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private String fetchStatus() throws Exception {
        String url = "http://127.0.0.1:" + server.getAddress().getPort() + "/;stream.mp3";
        MetadataTask task = new MetadataTask(streamCallback);
        task.execute(url).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        return url;
    }

    @Test
    public void statusPageFillsTheStreamInfo() throws Exception {
        page = "<html><body>12,1,40,100,9,128,Band &amp; Singer - Song, Part 2</body></html>";
        fetchStatus();
        assertNull(errorUrl);
        assertEquals(12, loaded.currentListeners);
        assertEquals(1, loaded.status);
        assertEquals(40, loaded.peakListeners);
        assertEquals(100, loaded.maxListeners);
        assertEquals(9, loaded.uniqueListeners);
        assertEquals(128, loaded.bitrate);
        assertEquals("Band & Singer - Song, Part 2", loaded.getSongTitle());
    }

    @Test
    public void pageThatIsNotAStatusPageReportsTheUrlAndGivesEmptyInfo() throws Exception {
        page = "<html><body>Server busy</body></html>";
        String url = fetchStatus();
        assertEquals(url, errorUrl);
        assertEquals(MetadataTask.ERROR_BAD_PAGE, errorStatus);
        assertSame(StreamInfo.empty(), loaded);
    }

    @Test
    public void assetMetadataTaskReadsTheAssetsTags() throws Exception {
        AssetFileDescriptor asset = RuntimeEnvironment.getApplication().getAssets().openFd("Audio526423/low.wav");
        DataSource source = DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength());
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Maker");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Tones");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2014");
        final TrackMetadata[] result = new TrackMetadata[1];
        new AssetMetadataTask(metadata -> result[0] = metadata).execute(asset).get(10, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Tone Maker", result[0].artist);
        assertEquals("Tones", result[0].album);
        assertEquals("2014", result[0].year);
    }
}
