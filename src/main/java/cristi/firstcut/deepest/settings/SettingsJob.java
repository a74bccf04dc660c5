package cristi.firstcut.deepest.settings;

import cristi.firstcut.deepest.cutter.plotter.job.CutterConnection;
import cristi.firstcut.deepest.cutter.plotter.job.CutCommand;
import cristi.firstcut.deepest.cutter.plotter.job.CutJob;
import cristi.firstcut.deepest.cutter.plotter.job.CutJobFactory;
import cristi.firstcut.deepest.usb.UsbService;

public class SettingsJob implements CutterConnection {

  private final UsbService source;
  private final CutJobFactory resolver;

  public SettingsJob(UsbService source, CutJobFactory resolver) {
    this.source = source;
    this.resolver = resolver;
  }

  /**
   * Each call creates a new job from the USB service. The job is configured before the command
   * executes on it, and nothing is flushed here.
   */
  @Override
  public void apply(CutCommand cutCommand, CutSettings settings) {
    final CutJob cutJob = resolver.create(source);
    cutJob.configure(settings);
    cutCommand.execute(settings, cutJob);
  }

}
