package cysaren.compiler;

/**
 * A named place in the code that branches may refer to.
 */
public class Label {
  private String name;

  public Label (String name) {
    this.name = name;
  }

  public String getName () {
    return name;
  }

  public String toString () {
    return name;
  }
}
