package cristi.firstcut.deepest.cutting.plotter.core;

import cristi.firstcut.deepest.settings.CutSettings;

/**
 * Turns pen moves into a cutter's commands: begin, then moves and lines, then end.
 */
public interface CutterDriver {
    void begin(CutSettings cutSettings);

    void end();

    void lineTo(double x, double y);

    void moveTo(double x, double y);
}
