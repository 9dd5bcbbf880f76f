/*
 * JUnit 5 tests for vlong that judge each result by what it prints, not by its fields. `out`
 * captures `System.out` around a call, `val` reads `print(200)` back as a `BigDecimal`, and
 * `exact` or `near` compare that against a value built in `BigDecimal` from the exact binary value
 * of each `double` or `float` operand. Since `System.out` is global, `out` must always restore it,
 * or later output would be lost.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.MathContext;
import org.junit.jupiter.api.Test;

class vlongTest {
  /**
   * Written to more digits than `near`'s default 10^-135 tolerance tests, so rounding in the
   * reference never decides a result.
   */
  static final BigDecimal PI = new BigDecimal("3.1415926535897932384626433832795028841971693993751058209749445923078164062862089986280348253421170679821480865132823066470938446095505822317253594081");
  /**
   * 160 significant digits keep the rounding of expected quotients far below the 10^-135
   * tolerance.
   */
  static final MathContext MC = new MathContext(160);

  /** What r prints to System.out, trimmed. */
  static String out(Runnable r) {
    // Kept so the finally block can restore it even when `r` throws.
    PrintStream old = System.out;
    ByteArrayOutputStream b = new ByteArrayOutputStream();
    System.setOut(new PrintStream(b, true));
    try {
      r.run();
    } finally {
      System.setOut(old);
    }
    // trim drops the line break around the printed text, so tests compare bare strings.
    return b.toString().trim();
  }

  /** x as print(200) shows it, read back as a decimal. */
  static BigDecimal val(vlong x) {
    // `print` puts a space before the exponent, as in "0.000909494701772928 E-9"; removing spaces
    // gives "0.000909494701772928E-9", which `BigDecimal` parses as scientific notation.
    return new BigDecimal(out(() -> x.print(200)).replace(" ", ""));
  }

  static BigDecimal d(double x) {
    return new BigDecimal(x);
  }

  static void exact(BigDecimal expected, vlong x) {
    BigDecimal v = val(x);
    // `compareTo` rather than `equals`, because `equals` also compares scale and would reject 2.5
    // against 2.50.
    assertEquals(0, expected.compareTo(v), () -> expected + " != " + v);
  }

  /** x agrees with expected to a relative 10^-digits, by default 10^-135: about the last of 16 words. */
  static void near(BigDecimal expected, vlong x, int digits) {
    BigDecimal v = val(x);
    BigDecimal err = v.subtract(expected).abs();
    // The bound is |expected|·10^-digits: for expected 1 and 135 digits the error must be at most
    // 10^-135, and an expected zero passes only on an exact match.
    assertTrue(err.compareTo(expected.abs().scaleByPowerOfTen(-digits)) <= 0, () -> expected + " != " + v);
  }

  static void near(BigDecimal expected, vlong x) {
    near(expected, x, 135);
  }

  static void near(String expected, vlong x) {
    near(new BigDecimal(expected), x);
  }

  @Test
  void makeAndSet() {
    vlong x = new vlong();
    x.set(5L);
    assertEquals("5", out(x::print));
    x.set(-4294967295L);
    assertEquals(-4294967295.0, x.toDouble());
    x.set(123456789012345L);
    assertEquals(123456789012345.0, x.toDouble());
    assertEquals(1.5, new vlong(1.5, 2).toDouble());
    x = new vlong(7, 2);
    x.set(0.1);
    assertEquals(0.1, x.toDouble());
    x = new vlong(vlong.pi);
    x.set(2.5);
    // After `set(2.5)` the copy of pi shows words 2 and 80000000 (2 + 2^31/2^32) then 14 zero
    // words, so it keeps 16 words and its low words are cleared.
    assertEquals("32+00000002 80000000" + " 00000000".repeat(14), out(x::check));
  }

  @Test
  void toDoubleReadsBack() {
    assertEquals(0.0, new vlong(0).toDouble());
    assertEquals(-3.0, new vlong(-3).toDouble());
    assertEquals(Math.PI, vlong.pi.toDouble());
    assertEquals(1e-300, new vlong(1e-300, 16).toDouble());
  }

  @Test
  void printDecimal() {
    vlong small = new vlong(0x1p-40, 16);
    // 0x1p-40 is 9.094947017729282379150390625E-13; the default print stops after 18 fraction
    // digits, while `print(30)` pads with zeros.
    assertEquals("0.000909494701772928 E-9", out(small::print));
    assertEquals("0.000909494701772928237915039062500000 E-9", out(() -> small.print(30)));
    assertEquals("-1234567890123", out(new vlong(-1234567890123.0, 16)::print));
    vlong big = new vlong(1e30, 16);
    // 1e30 prints as its integer part divided by 10^9 with " E9", and `print(5)` gives the same
    // text.
    String e9 = new BigDecimal(1e30).toBigInteger().divide(BigInteger.TEN.pow(9)) + " E9";
    assertEquals(e9, out(big::print));
    assertEquals(e9, out(() -> big.print(5)));
    String e18 = BigInteger.ONE.shiftLeft(64).divide(BigInteger.TEN.pow(18)) + " E18";
    // 2^64 = 18446744073709551616, so the integer quotient by 10^18 is 18.
    assertEquals(e18, out(new vlong(0x1p64, 2)::print));
  }

  @Test
  void checkDumpsHex() {
    assertEquals("32-00000002 80000000 00000000", out(new vlong(-2.5, 3)::check));
    // 0x1.0000ffffp32 equals 2^32 + 0xFFFF, which shows as the words 00000001 and 0000FFFF.
    assertEquals("64+00000001 0000FFFF", out(new vlong(0x1.0000ffffp32, 2)::check));
    assertEquals("0", out(new vlong(0)::check));
  }

  @Test
  void addAndSubtract() {
    vlong x = new vlong(0.1, 16);
    x.add(new vlong(0.2, 16));
    x.add(3);
    x.add(0.25f);
    x.add(-1e-3);
    // `new BigDecimal(double)` is exact, so equality here shows that no bits are lost across the
    // five additions.
    BigDecimal e = d(0.1).add(d(0.2)).add(d(3)).add(d(0.25f)).add(d(-1e-3));
    exact(e, x);
    x.sub(new vlong(0.7, 16));
    x.sub(5);
    x.sub(-0.5f);
    x.sub(1e-3);
    exact(e.subtract(d(0.7)).subtract(d(5)).subtract(d(-0.5f)).subtract(d(1e-3)), x);
    // Subtracting `x` from itself must give exactly zero, which prints as "0".
    x.sub(x);
    assertEquals("0", out(x::print));
  }

  @Test
  void subtractOfOtherSignKeepsSignOfMinuend() {
    vlong x = new vlong(0.5, 16);
    x.sub(new vlong(-3));
    // An operand of the other sign adds magnitudes: 0.5 − (−3) = 3.5, and below −0.25 − 4 = −4.25.
    exact(d(3.5), x);
    x = new vlong(-0.25, 16);
    x.sub(new vlong(4));
    exact(d(-4.25), x);
  }

  @Test
  void subtractKeepsLastWordsAfterEqualLeadingWords() {
    vlong b = new vlong(1);
    // `b` = 1 + 2^-64 shares its leading word with 1.5, so the result 0.5 − 2^-64 depends on the
    // lower words.
    b.add(new vlong(0x1p-64, 16));
    vlong x = new vlong(1.5, 16);
    x.sub(b);
    exact(d(0.5).subtract(d(0x1p-64)), x);
  }

  @Test
  void subAndMulTakeIntMinValue() {
    vlong x = new vlong(3);
    x.sub(Integer.MIN_VALUE);
    // 3 − (−2^31) = 2147483651 exceeds the int range; the multiply below gives 3·(−2^31) =
    // −6442450944.
    exact(d(2147483651L), x);
    x = new vlong(3);
    x.mul(Integer.MIN_VALUE);
    exact(d(-6442450944L), x);
  }

  @Test
  void multiply() {
    vlong x = new vlong(0.1, 16);
    x.mul(3);
    x.mul(-1024);
    x.mul(-1.5f);
    x.mul(0.2);
    x.mul(new vlong(-0.3, 16));
    // 3 * -1024 * -1.5 is evaluated as a double, giving 4608.
    exact(d(0.1).multiply(d(3 * -1024 * -1.5)).multiply(d(0.2)).multiply(d(-0.3)), x);
    x = new vlong(vlong.pi);
    x.mul(vlong.rpi);
    near(BigDecimal.ONE, x);
  }

  @Test
  void powersOfTwoKeepEveryWord() {
    vlong x = new vlong(1, 1);
    x.mul(2);
    exact(d(2), x);
    x = new vlong(vlong.pi);
    x.mul(2);
    // Scaling by a power of two is checked at a tighter 10^-143 than the default.
    near(PI.multiply(d(2)), x, 143);
    x = new vlong(vlong.pi);
    x.div(1 << 30);
    near(PI.divide(d(1 << 30)), x, 143);
    x = new vlong(-1, 1);
    x.div(3);
    // With one word, −1/3 comes out as −0x55555555·2^-32.
    assertEquals(-0x55555555 * 0x1p-32, x.toDouble());
  }

  @Test
  void divideAndInvert() {
    vlong x = new vlong(1);
    x.div(3);
    x.div(-8);
    x.div(0.75f);
    x.div(new vlong(0.1, 16));
    // The expected value is 1/((3·−8·0.75)·0.1) = 1/(−18·0.1).
    near(BigDecimal.ONE.divide(d(3 * -8 * 0.75).multiply(d(0.1)), MC), x);
    x.inv(vlong.pi);
    near(BigDecimal.ONE.divide(PI, MC), x);
    x.inv(new vlong(-4));
    exact(d(-0.25), x);
    x = new vlong(3, 1);
    x.div(4.0f);
    exact(d(0.75), x);

    vlong y = new vlong(2.5, 16);
    // An int divisor of zero throws, while the vlong and float zeros below leave `y` at 2.5.
    assertThrows(ArithmeticException.class, () -> y.div(0));
    y.set(2.5);
    y.div(new vlong(0));
    y.div(0.0f);
    exact(d(2.5), y);
  }

  @Test
  void exponential() {
    vlong x = new vlong();
    x.exp(1.0);
    near("2.7182818284590452353602874713526624977572470936999595749669676277240766303535475945713821785251664274274663919320030599218174135966290435729", x);
    x.exp(-2.5f);
    near("0.082084998623898795169528674467159807837804121015436648845758410515224756880410971309751571521236465908717714823832595793208412082627024077163", x);
    x.exp(vlong.pi);
    near("23.140692632779269005729086367948547380266106242600211993445046409524342350690452783516971997067549219675952704801087773144428044414693835845", x);
    x.exp(0.0);
    // exp(0) must be exactly 1, not just near it.
    exact(BigDecimal.ONE, x);
  }

  @Test
  void logarithm() {
    vlong x = new vlong();
    x.log(10.0);
    near("2.3025850929940456840179914546843642076011014886287729760333279009675726096773524802359972050895982983419677840422862486334095254650828067567", x);
    x.log(0.75f);
    near("-0.28768207245178092743921900599382743150350971089776105650666568534929295072078046433811089917910528629603293297518350572500303624558574129301", x);
  }

  @Test
  void neumann() {
    vlong x = new vlong();
    x.neumann(0, 1.0f);
    near("0.088256964215676957982926766023515162827817523090675546711043847611999789323513371301077200359219936802202761367158128373488124325575908658815", x);
    x.neumann(1, 2.5f);
    BigDecimal y1 = new BigDecimal("0.14591813796678579887875994053587757127608019654670099984510336876847982786986827339694694495998904089288127698548695420739592301285341299985");
    near(y1, x);
    x.neumann(-1, 2.5f);
    // Order −1 is expected to give the negated order-1 value.
    near(y1.negate(), x);
    x.neumann(-2, 2.5f);
    near("-0.38133584924180324872446439793338774909419837541945450442366359905927935327977533940599314992738274920955170784162978276183663410562836414317", x);
    x.neumann(3, 2.5f);
    near("-0.75605549675367099683790297722929796982679759721782820692296512726332679311750881644653598484380143962816400953209460662633453758185879562892", x);
    x.neumann(4, 7.0f);
    near("0.29030998350454219809374455329252579978629169250568359430724734080519388538659474580681727914848767510822834573516235928578857871830338869378", x);
  }

  @Test
  void constants() {
    // Each constant must match its reference to 10^-135.
    near(PI, vlong.pi);
    near(BigDecimal.ONE.divide(PI, MC), vlong.rpi);
    near("0.577215664901532860606512090082402431042159335939923598805767234884867726777664670936947063291746749514631447249807082480960504014486542836224173997645", vlong.gamma);
    near("0.693147180559945309417232121458176568075500134360255254120680009493393621969694715605863326996418687542001481020570685733685520235758130557032670751635", vlong.ln2);
  }
}
