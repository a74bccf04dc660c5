/*
 * Hands out the app's services, most of them created lazily on first request and kept in static
 * fields. One AsyncHttpClient, given basic-auth credentials from the native ServerConfig in the
 * static block, is shared by every network service built here. Shared collaborators are wired
 * through other getters. For example, one ApiErrorParser serves the registration and username
 * services, and CutSettings.getInstance feeds both the cutter configurator and the rasterizer. The
 * two connection factory methods build a new object on every call instead of caching it.
 */
package cristi.firstcut.deepest.service;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import androidx.arch.core.util.Function;
import com.loopj.android.http.AsyncHttpClient;

import cristi.firstcut.deepest.registration.RegistrationJsonBuilder;
import cristi.firstcut.deepest.registration.RegistrationService;
import cristi.firstcut.deepest.registration.UsernameService;
import cristi.firstcut.deepest.api.error.ApiErrorParser;
import cristi.firstcut.deepest.network.NetworkStateReceiver;
import cristi.firstcut.deepest.model.Face;
import cristi.firstcut.deepest.remote.DeviceFetcher;
import cristi.firstcut.deepest.cutting.plotter.core.CutterConnection;
import cristi.firstcut.deepest.graphtec.GraphtecDriverFactory;
import cristi.firstcut.deepest.svgraster.SvgRasterizer;
import cristi.firstcut.deepest.pathsampling.PathBundle;
import cristi.firstcut.deepest.pathsampling.SvgSampler;
import cristi.firstcut.deepest.usb.UsbService;
import cristi.firstcut.deepest.qrcode.QrCodeClient;
import cristi.firstcut.deepest.qrcode.QrPayloadBuilder;
import cristi.firstcut.deepest.settings.CutSettings;
import cristi.firstcut.deepest.settings.SettingsDispatcher;
import cristi.firstcut.deepest.settings.SettingsJob;
import cristi.firstcut.deepest.support.SupportCheck;

import java.util.Locale;
import me.aflak.bluetooth.Bluetooth;

/**
 * Each getter builds its instance on the first call and returns that same instance afterwards.
 * There is no locking, so first calls should happen on one thread.
 */
public class ServiceLocator {
    private static QrCodeClient qrCodeClient;
    private static RegistrationService registrationService;
    private static SupportCheck supportCheck;
    private static UsernameService usernameService;
    private static DeviceFetcher deviceFetcher;
    private static ApiErrorParser apiErrorParser;
    private static NetworkStateReceiver connectivityReceiver;
    private static SvgSampler svgSampler;
    private static SvgRasterizer svgRasterizer;
    private static CutterConfigurator cutterConfigurator;

    /**
     * Initialized before the static block below because static initializers run in textual order;
     * the block reads the credentials from it.
     */
    private static final ServerConfig serverConfig = new ServerConfig();
    private static final AsyncHttpClient httpClient = new AsyncHttpClient();

    static {
        httpClient.setBasicAuth(serverConfig.getServerUser(), serverConfig.getServerPassword());
        // Two retries and a 5000 ms timeout apply to every request made through the shared client.
        httpClient.setMaxRetriesAndTimeout(2, 5000);
    }

    public static ApiErrorParser getApiErrorParser() {
        if (apiErrorParser == null) {
            apiErrorParser = new ApiErrorParser();
        }
        return apiErrorParser;
    }

    /**
     * Returns 90000 as the string "90000", separate from the 5000 ms timeout set on the shared
     * client.
     */
    public static String getTimeoutMillis() {
        return String.valueOf(90000);
    }

    public static String getAppVersionName() {
        return "9.0.0";
    }

    public static String getAppName(Context context) {
        ApplicationInfo applicationInfo = context.getApplicationInfo();
        int stringId = applicationInfo.labelRes;
        // labelRes is 0 when the label is not a string resource, so the literal nonLocalizedLabel
        // is used instead.
        return stringId == 0 ? (applicationInfo.nonLocalizedLabel).toString() :
                context.getString(stringId);
    }

    public static Locale getLocale(Context context) {
        // From API 24 the configuration holds a locale list and its first entry is taken; older
        // versions expose a single locale field.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return context.getResources().getConfiguration().getLocales().get(0);
        } else {
            return context.getResources().getConfiguration().locale;
        }
    }

    public static CutSettings getCutSettings() {
        // Not cached here; whatever getInstance returns is what cutterConfigurator and
        // svgRasterizer receive when first built.
        return CutSettings.getInstance();
    }

    public static CutterConfigurator getCutterConfigurator() {
        if (cutterConfigurator == null) {
            cutterConfigurator = new CutterConfigurator(getCutSettings());
        }
        return cutterConfigurator;
    }

    /**
     * Builds a fresh connection on every call: a UsbService for the given device wrapped in a
     * SettingsJob with a Graphtec driver factory.
     */
    public static CutterConnection createUsbConnection(UsbDevice usbDevice, UsbManager usbManager) {
        final UsbService usbService = new UsbService(usbDevice, usbManager);
        return new SettingsJob(usbService, new GraphtecDriverFactory());
    }

    public static CutterConnection createBluetoothConnection(Bluetooth bluetoothCutter) {
        // Also new on each call, wrapping the given Bluetooth instance.
        return new SettingsDispatcher(bluetoothCutter);
    }

    public static DeviceFetcher getDeviceFetcher() {
        if (deviceFetcher == null) {
            // Like the other network services, it receives the server URL from native code once,
            // when first built.
            deviceFetcher = new DeviceFetcher(httpClient, serverConfig.getServerUrl());
        }
        return deviceFetcher;
    }

    public static SvgSampler getSvgSampler() {
        if (svgSampler == null) {
            // Builds the rasterizer first if needed, then hands it to the sampler as a
            // Face-to-PathBundle function.
            svgSampler = new SvgSampler(getSvgRasterizer());
        }
        return svgSampler;
    }

    /**
     * Built lazily; only getSvgSampler uses it.
     */
    private static Function<Face, PathBundle> getSvgRasterizer() {
        if (svgRasterizer == null) {
            svgRasterizer = new SvgRasterizer(getCutSettings());
        }
        return svgRasterizer;
    }

    public static NetworkStateReceiver getConnectivityReceiver() {
        if (connectivityReceiver == null) {
            connectivityReceiver = new NetworkStateReceiver();
        }
        // Every caller gets the same receiver, so each one that adds a listener must remove it
        // again.
        return connectivityReceiver;
    }

    public static QrCodeClient getQrCodeClient() {
        if (qrCodeClient == null) {
            qrCodeClient = new QrCodeClient(
                    httpClient,
                    serverConfig.getServerUrl(),
                    new QrPayloadBuilder());
        }
        return qrCodeClient;
    }

    /**
     * Shares the ApiErrorParser from getApiErrorParser with getUsernameService.
     */
    public static RegistrationService getRegistrationService() {
        if (registrationService == null) {
            registrationService = new RegistrationService(
                    httpClient,
                    serverConfig.getServerUrl(),
                    new RegistrationJsonBuilder(),
                    getApiErrorParser());
        }
        return registrationService;
    }

    public static SupportCheck getSupportCheck() {
        if (supportCheck == null) {
            // Receives the shared client and server URL but no error parser.
            supportCheck = new SupportCheck(httpClient, serverConfig.getServerUrl());
        }
        return supportCheck;
    }

    public static UsernameService getUsernameService() {
        if (usernameService == null) {
            // Reuses the parser from getApiErrorParser, so username and registration errors go
            // through one instance.
            usernameService = new UsernameService(httpClient, serverConfig.getServerUrl(), getApiErrorParser());
        }
        return usernameService;
    }
}
