/*
 * Process-wide cut settings: a lazily created shared instance holds speed, pressure, media and a
 * device type. The dimension getters read the type's fixed numbers, while speed, pressure and the
 * type can be changed through setters. Media has no setter and stays at its default.
 */
package cristi.firstcut.deepest.settings;

public class CutSettings {
  /**
   * The device type prints through its own toString, so all six of its numbers appear.
   */
  @Override
  public String toString() {
    return "CutSettings{" +
        "deviceType=" + deviceType +
        ", speed=" + speed +
        ", media=" + media +
        ", pressure=" + pressure +
        '}';
  }

  /**
   * Each constant fixes six sizes in constructor order: width, height, top margin, right margin,
   * viewport width and viewport height. UNKNOWN carries the same numbers as SMALL_TO_PORTRAIT2.
   */
  public enum DeviceType {
    UNKNOWN(4200, 5500, 700, 900, 2300, 3800),
    SMALL_TO_PORTRAIT2(4200, 5500, 700, 900, 2300, 3800),
    SMALL_TO_CAMEO4(6300, 8250, 700, 2700, 2300, 3800),
    MIDDLE_TO_PORTRAIT2(4200, 5500, 150, 100, 3800, 5200),
    MIDDLE_TO_CAMEO4(6300, 8250, 200, 1800, 3800, 5200),
    LARGE_TO_CAMEO4(6300, 8250, 200, 0, 6000, 8000);

    int width;
    int height;
    int marginTop;
    int marginRight;
    int viewPortWidth;
    int viewPortHeight;

    DeviceType(int width, int height, int marginTop, int marginRight, int viewPortWidth, int viewPortHeight) {
      this.width = width;
      this.height = height;
      this.marginTop = marginTop;
      this.marginRight = marginRight;
      this.viewPortWidth = viewPortWidth;
      this.viewPortHeight = viewPortHeight;
    }

    @Override
    public String toString() {
      return "DeviceType{" +
          "width=" + width +
          ", height=" + height +
          ", marginTop=" + marginTop +
          ", marginRight=" + marginRight +
          ", viewPortWidth=" + viewPortWidth +
          ", viewPortHeight=" + viewPortHeight +
          '}';
    }
  }

  /**
   * Created by the first getInstance call and shared after that.
   */
  private static CutSettings instance;

  /**
   * Defaults kept until a setter changes them: speed 10, media 300, pressure 33.
   */
  private int speed = 10;
  private int media = 300;
  private DeviceType deviceType;

  private int pressure = 33;

  private CutSettings(DeviceType deviceType) {
    super();
    this.deviceType = deviceType;
  }

  /**
   * The first call starts with UNKNOWN; later calls return the same object, with any type set
   * since.
   */
  public static CutSettings getInstance() {
    if (instance == null) {
      instance = new CutSettings(DeviceType.UNKNOWN);
    }
    return instance;
  }

  /**
   * Returns the type's height field; getHeight returns its width field. For SMALL_TO_CAMEO4 this
   * gives 8250 here and 6300 there.
   */
  public int getWidth() {
    return deviceType.height;
  }

  public int getMarginRight() {
    return deviceType.marginRight;
  }

  public int getMarginTop() {
    return deviceType.marginTop;
  }

  public int getMedia() {
    return media;
  }

  public int getPressure() {
    return pressure;
  }

  public int getSpeed() {
    return speed;
  }

  public int getViewPortHeight() {
    return deviceType.viewPortHeight;
  }

  public int getViewPortWidth() {
    return deviceType.viewPortWidth;
  }

  public int getHeight() {
    return deviceType.width;
  }

  /**
   * Must not be null, since every dimension getter reads a field of it.
   */
  public void setDeviceType(DeviceType deviceType) {
    this.deviceType = deviceType;
  }

  public void setPressure(int pressure) {
    this.pressure = pressure;
  }


  public void setSpeed(int speed) {
    this.speed = speed;
  }
}
