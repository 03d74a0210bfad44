package mpp.dsclibrary;

public final class R
  {
  private R() {}

  public static final class string
    {
    public static int app_name = 2131755043;

    private string() {}
    }
  }
