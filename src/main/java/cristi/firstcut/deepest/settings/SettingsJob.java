package cristi.firstcut.deepest.settings;

import cristi.firstcut.deepest.cutting.plotter.core.CutterConnection;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriver;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriverFactory;
import cristi.firstcut.deepest.usb.UsbService;

public class SettingsJob implements CutterConnection {

  private final UsbService usbService;
  private final CutterDriverFactory driverFactory;

  public SettingsJob(UsbService usbService, CutterDriverFactory driverFactory) {
    this.usbService = usbService;
    this.driverFactory = driverFactory;
  }

  /**
   * Each call creates a new driver on the USB service. The driver is configured before the command
   * runs on it, and nothing is flushed here.
   */
  @Override
  public void apply(CutCommand cutCommand, CutSettings settings) {
    final CutterDriver driver = driverFactory.create(usbService);
    driver.begin(settings);
    cutCommand.execute(settings, driver);
  }

}
