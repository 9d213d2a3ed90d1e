package ru.evnotia.tv;

public final class R {

  private R() {}

  public static final class drawable {

    private drawable() {}

    public static int tv_banner = 2131034213;
  }

  public static final class xml {

    private xml() {}

    public static int update_paths = 2131623936;
  }
}
