package cristi.firstcut.deepest.settings;

import cristi.firstcut.deepest.cutter.plotter.job.CutterConnection;
import cristi.firstcut.deepest.cutter.plotter.job.CutCommand;
import cristi.firstcut.deepest.graphtec.BufferedGraphtecDriver;

import f.a.a.a;

public class SettingsDispatcher implements CutterConnection {

  private final a context;

  public SettingsDispatcher(a context) {
    this.context = context;
  }

  /**
   * Each call uses a fresh driver. It is configured before the command runs, and output is flushed
   * to the device only after the command has finished.
   */
  @Override
  public void apply(CutCommand cutCommand, CutSettings cutSettings) {
    final BufferedGraphtecDriver graphtecDriver = new BufferedGraphtecDriver(context);
    graphtecDriver.configure(cutSettings);
    cutCommand.execute(cutSettings, graphtecDriver);
    graphtecDriver.flushToDevice();
  }
}
