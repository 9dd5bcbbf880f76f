// One short example of a caller of vlong: it makes a few numbers, works with them and prints them.
public class Example {
  public static void main(String[] args) {
    vlong a = new vlong(7);           // an int
    vlong b = new vlong(0.1, 16);     // a double, at 16 words
    vlong c = new vlong(vlong.pi);    // a copy of a constant
    a.add(b);
    a.print(30);                      // 7 + 0.1
    c.mul(a);
    c.print(30);                      // pi * 7.1
    c.div(3);
    c.print(30);                      // pi * 7.1 / 3
    vlong e = new vlong();
    e.exp(1.0);
    e.print();                        // e, to all its digits
    vlong l = new vlong();
    l.log(10.0);
    l.print(30);                      // ln 10
    vlong y = new vlong();
    y.neumann(1, 2.5f);
    y.print(30);                      // Y_1(2.5)
  }
}
