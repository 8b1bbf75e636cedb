package de.dormelio.nichtraucher;

import static org.junit.Assert.assertTrue;

import android.app.Application;

import de.dormelio.nichtraucher.host.BackendServer;
import de.dormelio.nichtraucher.host.PlayBillingStandIn;
import de.dormelio.nichtraucher.launcher.Host;
import de.dormelio.nichtraucher.launcher.TextToastShadow;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The app as a person runs it: MainActivity on the host, the backend replacement on server_url's port. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi", shadows = TextToastShadow.class)
public abstract class AppTest {

    protected BackendServer backend;
    protected Host host;
    protected Application app;

    @Before
    public void startApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(java.net.URI.create(app.getString(R.string.server_url)).getPort());
        PlayBillingStandIn.connect(app);
        host = new Host();
        host.start(MainActivity.class, null);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    protected void waitFor(java.util.function.BooleanSupplier condition) {
        assertTrue("timed out", host.waitFor(condition, 10000));
    }
}
