package cristi.firstcut.deepest.cutting.plotter.core;

import cristi.firstcut.deepest.settings.CutSettings;

/**
 * A cutter reached over some link (USB or Bluetooth) that runs one cut command.
 */
public interface CutterConnection {
    void apply(CutCommand cutCommand, CutSettings cutSettings);
}
