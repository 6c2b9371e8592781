package cysaren.compiler.fake;

import cysaren.compiler.Label;

public class FakeLabel extends Label {
  public FakeLabel (String name) {
    super (name);
  }
}
