package cristi.firstcut.deepest.settings;

import cristi.firstcut.deepest.cutting.plotter.core.CutterConnection;
import cristi.firstcut.deepest.cutting.plotter.core.CutCommand;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriver;
import cristi.firstcut.deepest.cutting.plotter.core.CutterDriverFactory;
import cristi.firstcut.deepest.usb.UsbService;

public class SettingsJob implements CutterConnection {

  private final UsbService source;
  private final CutterDriverFactory resolver;

  public SettingsJob(UsbService source, CutterDriverFactory resolver) {
    this.source = source;
    this.resolver = resolver;
  }

  /**
   * Each call creates a new job from the USB service. The job is configured before the command
   * executes on it, and nothing is flushed here.
   */
  @Override
  public void apply(CutCommand cutCommand, CutSettings settings) {
    final CutterDriver cutJob = resolver.create(source);
    cutJob.begin(settings);
    cutCommand.execute(settings, cutJob);
  }

}
