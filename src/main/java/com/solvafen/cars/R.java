package com.solvafen.cars;

public final class R {
  private R() {}

  public static final class drawable {
    private drawable() {}
    public static int harmony_logo = 0x7f040000;
  }

  public static final class xml {
    private xml() {}
    public static int automotive_app_desc = 0x7f0b0000;
  }
}
