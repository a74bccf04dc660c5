/*
 * Sends a cut command to the cutter over Bluetooth through a buffering driver.
 */
package cristi.firstcut.deepest.settings;

import cristi.firstcut.deepest.cutting.plotter.core.CutterConnection;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.graphtec.BufferedGraphtecDriver;

import me.aflak.bluetooth.Bluetooth;

public class SettingsDispatcher implements CutterConnection {

  private final Bluetooth bluetooth;

  public SettingsDispatcher(Bluetooth bluetooth) {
    this.bluetooth = bluetooth;
  }

  @Override
  public void apply(CutCommand cutCommand, CutSettings cutSettings) {
    // A new driver for each call, so nothing buffered carries over between commands.
    final BufferedGraphtecDriver graphtecDriver = new BufferedGraphtecDriver(bluetooth);
    graphtecDriver.begin(cutSettings);
    cutCommand.execute(cutSettings, graphtecDriver);
    // Output reaches the device only here, after the command has written everything.
    graphtecDriver.flushToDevice();
  }
}
