// **********************************************************************
// Variable precision floating point
// Not normalized, exponent varies during calculation
//
// Defaults to 16 digit precision, other lengths available in constructor
// **********************************************************************
public class vlong {
  /**
   * Words of the magnitude, most significant first, always read as unsigned through toLong; the
   * array length is the precision and never changes after construction.
   */
  int digits[];
  /**
   * Bit position of the binary point counted from the top of digits[0], so word k weighs
   * 2^(exponent-32(k+1)); set(5) gives digits[0]=5 and exponent 32, i.e. 5·2^0. The add, multiply
   * and divide paths expect a multiple of 32 so that word offsets divide exactly.
   */
  int exponent;
  /**
   * Count of leading words in use; setters zero the words past it, and 0 marks the value zero.
   */
  int length;
  boolean positive;

  /**
   * Shared constants, each built once in the static block with 16 words.
   */
  public static vlong pi;
  public static vlong rpi;
  public static vlong gamma;
  public static vlong ln2;

  static {
    // Each constant starts as zero and is filled word by word; length is set to the full 16 so
    // every word counts. An exponent of 32 makes digits[0] the integer word, and an exponent of 0
    // makes every word fractional.
    pi = new vlong(0,16);

    pi.length = 16;
    pi.positive = true;
    pi.exponent = 32;
    pi.digits[ 0] =           0x3;
    pi.digits[ 1] =  0x243F6A88;
    pi.digits[ 2] =  0x85A308D3;
    pi.digits[ 3] =  0x13198A2E;
    pi.digits[ 4] =  0x03707344;
    pi.digits[ 5] =  0xA4093822;
    pi.digits[ 6] =  0x299F31D0;
    pi.digits[ 7] =  0x082EFA98;
    pi.digits[ 8] =  0xEC4E6C89;
    pi.digits[ 9] =  0x452821E6;
    pi.digits[10] =  0x38D01377;
    pi.digits[11] =  0xBE5466CF;
    pi.digits[12] =  0x34E90C6C;
    pi.digits[13] =  0xC0AC29B7;
    pi.digits[14] =  0xC97C50DD;
    pi.digits[15] =  0x3F84D5B5;

    rpi = new vlong(0,16);

    rpi.length = 16;
    rpi.positive = true;
    rpi.exponent = 0;
    rpi.digits[ 0] =  0x517CC1B7;
    rpi.digits[ 1] =  0x27220A94;
    rpi.digits[ 2] =  0xFE13ABE8;
    rpi.digits[ 3] =  0xFA9A6EE0;
    rpi.digits[ 4] =  0x6DB14ACC;
    rpi.digits[ 5] =  0x9E21C820;
    rpi.digits[ 6] =  0xFF28B1D5;
    rpi.digits[ 7] =  0xEF5DE2B0;
    rpi.digits[ 8] =  0xDB92371D;
    rpi.digits[ 9] =  0x2126E970;
    rpi.digits[10] =  0x03249775;
    rpi.digits[11] =  0x04E8C90E;
    rpi.digits[12] =  0x7F0EF58E;
    rpi.digits[13] =  0x5894D39F;
    rpi.digits[14] =  0x74411AFA;
    rpi.digits[15] =  0x975DA242;

    gamma = new vlong(0,16);

    gamma.length = 16;
    gamma.positive = true;
    gamma.exponent = 0;
    gamma.digits[ 0] =  0x93C467E3;
    gamma.digits[ 1] =  0x7DB0C7A4;
    gamma.digits[ 2] =  0xD1BE3F81;
    gamma.digits[ 3] =  0x0152CB56;
    gamma.digits[ 4] =  0xA1CECC3A;
    gamma.digits[ 5] =  0xF65CC019;
    gamma.digits[ 6] =  0x0C03DF34;
    gamma.digits[ 7] =  0x709AFFBD;
    gamma.digits[ 8] =  0x8E4B59FA;
    gamma.digits[ 9] =  0x03A9F0EE;
    gamma.digits[10] =  0xD0649CCB;
    gamma.digits[11] =  0x621057D1;
    gamma.digits[12] =  0x1056AE91;
    gamma.digits[13] =  0x32135A08;
    gamma.digits[14] =  0xE43B4673;
    gamma.digits[15] =  0xD74BAFEA;

    ln2 = new vlong(0,16);

    ln2.length = 16;
    ln2.positive = true;
    ln2.exponent = 0;
    // Only the bit pattern of these literals matters, because the words are always read unsigned.
    ln2.digits[ 0] = -0x4E8DE809;
    ln2.digits[ 1] = -0x2E308655;
    ln2.digits[ 2] = -0x361C4C68;
    ln2.digits[ 3] =  0x03F2F6AF;
    ln2.digits[ 4] =  0x40F34326;
    ln2.digits[ 5] =  0x7298B62D;
    ln2.digits[ 6] = -0x75F2E8A5;
    ln2.digits[ 7] = -0x745505D5;
    ln2.digits[ 8] = -0x184789E0;
    ln2.digits[ 9] =  0x6DEBAC98;
    ln2.digits[10] =  0x559552FB;
    ln2.digits[11] =  0x4AFA1B10;
    ln2.digits[12] = -0x12D151CB;
    ln2.digits[13] = -0x3EC7DEBC;
    ln2.digits[14] =  0x27573B29;
    ln2.digits[15] =  0x1169B825;
  }

  public vlong( int val, int len ) {
    // A capacity below one is raised so that digits[0] always exists for the setters.
    if (len < 1) {
      len = 1;
    }
    digits = new int[len];
    set(val);
  }
  
  /**
   * Sixteen words give 512 bits of magnitude.
   */
  public vlong( int val ) {
    this(val,16);
  }

  public vlong() {
    this(0);
  }

  public vlong( float val ) {
    this(val,16);
  }

  public vlong( float val , int len ) {
    if (len < 1) {
      len = 1;
    }
    digits = new int[len];
    set(val);
  }

  public vlong( double val , int len ) {
    if (len < 1) {
      len = 1;
    }
    digits = new int[len];
    set(val);
  }

  /**
   * Copies the whole array, including zero words past length, so the copy keeps the same capacity.
   */
  public vlong( vlong x ) {
    digits = new int[x.digits.length];
    length = x.length;
    exponent = x.exponent;
    positive = x.positive;
    for (int k=0; k<digits.length; k++) {
      digits[k] = x.digits[k];
    }
  }

  /**
   * Stores n as one unsigned word with exponent 32. n == 0 gives the canonical zero with length 0
   * and exponent 0, and the sign always resets to positive.
   */
  private void set0( int n ) {
    positive = true;
    if (n == 0) {
      length = 0;
      exponent = 0;
    } else {
      exponent = 32;
      length = 1;
    }
    digits[0] = n;
    for (int k=1; k<digits.length; k++) {
      digits[k] = 0;
    }
  }

  /**
   * Places the 24-bit float mantissa, with its implicit bit, in the low bits of digits[0] without
   * aligning the exponent. 1.0f gives digits[0]=2^23 and exponent 127-118=9, so 2^23·2^(9-32)=1.
   * mul(float) and div(float) use this single word as an integer factor.
   */
  private void set0(float x) {
    if (x == 0.0f) {
      set0(0);
    } else {
      int n = Float.floatToIntBits(x);
      exponent = ((n&0x7f800000)>>23) - 118  ;
      positive = x >= 0.0f;
      length = 1;
      // The shift left by 8 moves exponent bit 23 to bit 31, which is then forced to 1 as the
      // implicit bit, and >>>8 moves that 1 down to bit 23.
      digits[0] = ((n << 8) | (1<<31))>>>8;
      for (int m=1; m<digits.length; m++) {
        digits[m] = 0;
      }
    }
  }

  /**
   * Drops leading zero words inside length through lwshift, which lowers the exponent 32 per word
   * so the value stays the same; if no word is nonzero the value becomes zero.
   */
  private void lset() {
    int k=0;
    for ( ; k<length; k++) {
      if (digits[k] != 0) {
        break;
      }
    }
    if (k == length) {
      set(0);
    } else {
      lwshift(k);
    }
  }

  /**
   * Normalizes so that bit 31 of digits[0] is set, with k counting the leading zero bits. For
   * zero, k reaches 32, which rshift reduces mod 32 to no shift.
   */
  private void lset0() {
    lset();
    int k = 0;
    for (int m=(1<<31); m!=0; m=m>>1) {
      if ((digits[0]&m) != 0) {
        break;
      }
      k++;
    }
    lshift(k);
  }

  /**
   * The magnitude goes through set0 and the sign is applied afterwards.
   */
  public void set( int n ) {
    if (n >= 0) {
      set0( n );
    } else {
      set0(-n);
      positive = false;
    }
  }

  public void set( long n ) {
    if (n == 0) {
      set0(0);
    } else {
      // With the high word nonzero the value spans two words, so the point lies 64 bits below the
      // top.
      exponent = 64;
      if (!(positive = n >= 0)) {
        n = -n;
      }
      digits[0] = getHigh(n);
      length = 1;
      // A zero high word means the value fits one word, so that word moves up to digits[0] with
      // exponent 32. With capacity one the low word is simply not kept.
      if (digits[0] == 0) {
        digits[0] = getLow(n);
        exponent = 32;
      } else {
        if (digits.length > 1) {
          digits[1] = getLow(n);
          length = 2;
        }
      }
      for (int k = length; k < digits.length; k++) {
        digits[k] = 0;
      }
    }
  }

  /**
   * Puts the mantissa at the top of a word, then right-shifts to align the exponent to a multiple
   * of 32. For 1.0f: digits[0]=0x80000000 and exponent 1, then m=31, so rshift(31) leaves
   * digits[0]=1 and exponent 32.
   */
  public void set( float x ) {
    if (x == 0.0f) {
      set0(0);
      return;
    }
    int n = Float.floatToIntBits(x);
    set0( (n << 8) | (1<<31) );
    // The mantissa now sits 8 bits higher than in set0(float), so the bias is 126 rather than 118.
    exponent = ((n&0x7f800000)>>23) - 126 ;
    length = 1;
    positive = x >= 0.0f;
    // m is the right shift that raises the exponent to the next multiple of 32; exponent 40 gives
    // m=24 and exponent 64, and exponent -1 gives m=1.
    int m = exponent>=0 ? 31-((exponent+31)&0x1f) : (-exponent)&0x1f;
    for (int k = 1; k < digits.length; k++) {
      digits[k] = 0;
    }
    if (m > 0) {
      rshift(m);
    }
  }

  /**
   * Restores exponent alignment after the exponent was changed by a bit count (mul0, div0,
   * mul(float), div(float)) and trims trailing zero words.
   */
  private void adjust() {
    int m = exponent>=0 ? 31-((exponent+31)&0x1f) : (-exponent)&0x1f;
    if (m > 0) {
      rshift(m);
    }
    while (length > 0 && digits[length-1] == 0) {
      length--;
    }
  }

  /**
   * Like set(float) with 64 bits: the implicit bit is at bit 63, the 52 fraction bits sit below
   * it, and the bias is 1022, so the point lies at the exponent bit from the top. The low word is
   * dropped when the capacity is one.
   */
  public void set( double x ) {
    if (x == 0.0) {
      set0(0);
      return;
    }
    long n = Double.doubleToLongBits(x);
    exponent =  ((int)(n>>>52)&0x7ff) - 1022;
    n = (n << 11)|(1L<<63);
    positive = x > 0.0;
    digits[0] = getHigh(n);
    if (digits[0] == 0) {
      digits[0] = getLow(n);
      length = 1;
    } else {
      length = 1;
      if (digits.length > 1) {
        digits[1] = getLow(n);
        length = digits[1] == 0 ? 1 : 2;
      }
    }
    for (int k = length; k < digits.length; k++) {
      digits[k] = 0;
    }
    int m = exponent > 0 ? 31-((exponent+31)&0x1f) : (-exponent)&0x1f;
    if (m > 0) {
      rshift(m);
    }
  }

  /**
   * Copies x truncated to this capacity; the low words of x that do not fit are discarded without
   * rounding.
   */
  public void set( vlong x ) {
    length = x.length > digits.length ? digits.length : x.length;
    exponent = x.exponent;
    positive = x.positive;
    for (int k=0; k<length; k++) {
      digits[k] = x.digits[k];
    }
    for (int k=length; k<digits.length; k++) {
      digits[k] = 0;
    }
  }

  /**
   * Joins two words into a 64-bit value, with lo masked so that its sign does not spread into hi.
   */
  private static long toLong(int hi, int lo) {
    return (((long)hi)<<32) | (lo&((1L<<32)-1));
  }
      
  private static long toLong(int lo) {
    return lo&((1L<<32)-1);
  }
      
  private static int getHigh(long x) {
    x >>>= 32;
    return (int) x;
  }

  private static int getLow(long x) {
    return (int) (x&((1L<<32)-1));
  }

  /**
   * Prepends a as a new top word and raises the exponent by 32, keeping the value of the old
   * words. When the array is full the last word is pushed out and returned, otherwise 0 is
   * returned. Callers use it to place a carry out of the top word.
   */
  private int lput( int a ) {
    int low;
    // With room, the copy extends length by one, and the shift loop then fills the moved
    // positions.
    if (length < digits.length) {
      digits[length] = digits[length-1];
      length++;
      low = 0;
    } else {
      low = digits[digits.length-1];
    }
    for (int k=length-1; k>0; k--) {
      digits[k] = digits[k-1];
    }
    digits[0] = a;
    while (length>0 && digits[length-1] == 0) {
      length--;
    }
    if (length > 0) {
      exponent += 32;
    } else {
      set0(0);
    }
    return low;
  }

  /**
   * Removes digits[0] and returns it, lowers the exponent by 32 and writes a into the last slot of
   * the array. rshift and div0 call it only after digits[0] has become zero, so no value is lost.
   */
  private int rput( int a ) {
    int hi = digits[0];
    for (int k=0; k<length-1; k++) {
      digits[k] = digits[k+1];
    }
    digits[length-1] = 0;
    digits[digits.length-1] = a;
    if (a != 0 || length <= 0) {
      length = digits.length;
    } else {
      length--;
    }
    if (length > 0) {
      exponent -= 32;
    } else {
      set0(0);
    }
    return hi;
  }

  /**
   * The value is kept because the exponent rises by bits. Bits pushed out of the last word become
   * a new word if capacity allows or the top word empties, otherwise they are returned.
   */
  private int rshift( int bits ) {
    // Any count is reduced into 0..31, so a left shift by k becomes a right shift by 32-k; -3
    // gives 29.
    bits = bits % 32;
    if (bits < 0) {
      bits = bits + 32;
    }
    long shift = 0L;
    if (bits > 0) {
      exponent += bits;
      int hi = 0;
      int lo;
      for (int k=0; k<length; k++) {
        lo = digits[k];
        // Each output word takes the low bits of the previous word above the high bits of this
        // one.
        shift = toLong(hi, lo);
        digits[k] = getLow(shift>>>bits);
        hi = lo;
      }
      // These are the bits shifted out of the last word, moved to the top of a word.
      hi = getLow(shift<<(32-bits));
      if (hi != 0 && length < digits.length) {
        digits[length++] = hi;
        shift = 0;
      } else {
        shift = hi;
      }
      // After a right shift the top word may be empty; dropping it moves the exponent back down by
      // 32. That is how lshift ends up shifting left when the vacated top bits were zero.
      if (digits[0] == 0) {
        if (shift != 0) {
          rput(hi);
          shift = 0;
        } else {
          lwshift(1);
        }
      }
    }
    return (int)shift;
  }

  /**
   * Shifting left by k is rshift(32-k) followed by dropping the empty top word, so the net
   * exponent change is -k.
   */
  private int lshift( int bits ) {
    return rshift(-bits);
  }

  /**
   * Moves words toward lower significance, inserting w zero words at the top and raising the
   * exponent by 32·w; words that pass capacity are lost. A negative w goes to lwshift.
   */
  private void rwshift( int w ) {
    if (w >= digits.length) {
      set0(0);
    } else if (w > 0) {
      // klast is the last source word that still fits; with length 3, capacity 4 and w 2 it is 1,
      // so length becomes 4.
      int klast = length + w < digits.length ? length - 1 : digits.length-w-1;
      for (int k=klast; k>=0; k--) {
        digits[k+w] = digits[k];
      }
      for (int k=0; k<w; k++) {
        digits[k] = 0;
      }
      exponent += 32*w;
      length = klast+w+1;
      while (length > 0 && digits[length-1] == 0) {
        length--;
      }
      if (length == 0) {
        set0(0);
      }
    } else if (w < 0) {
      lwshift(-w);
    }
  }

  /**
   * Discards the top w words and lowers the exponent by 32·w. With leading zero words the value is
   * kept, otherwise the high part is removed, which is how print and the static mul use it. w >=
   * length yields zero.
   */
  private void lwshift( int w ) {
    if (w >= length) {
      set0(0);
    } else if (w > 0) {
      for (int k=w; k<length; k++) {
        digits[k-w] = digits[k];
      }
      for (int k=length-w; k<length; k++) {
        digits[k] = 0;
      }
      length -= w;
      exponent -= 32*w;
    } else if (w < 0) {
      rwshift(-w);
    }
  }

  /**
   * Takes the top 64 bits, shifts them until bit 63 is set while counting the shifts in ex, and
   * assembles IEEE bits with truncation. For 1: n=2^32 shifts 31 times, so ex=-31+32=1, biased
   * 1023, giving 1.0.
   */
  public double toDouble() {
    long n;
    if (length == 0) {
      n = 0;
    } else {
      n = toLong(digits[0],length>1? digits[1] : 0);
      int ex = 0;
      while ((n & (1L<<63)) == 0) {
        n = n << 1;
        ex--;
      }
      if (ex != 0 && length > 2) {
        // The bits vacated at the bottom are refilled from the third word.
        n = n | (digits[2]>>>(32+ex));
      }
      ex += exponent;
      n = n << 1;  //drop leading 1-bit
      n = n >>> 12;  //adjust high 20 bits
      // With bit 63 at the point-relative position exponent+ex, the value is
      // 1.f·2^(exponent+ex-1), so the bias 1023 becomes 1022 here.
      ex += 1022;
      if (!positive) {
        // The sign is set at bit 11 of ex, which the shift by 52 moves into bit 63.
        ex = ex | 0x800;
      }
      n = (((long) ex )<<52)| n ;
    }
    return Double.longBitsToDouble(n);
  }

  /**
   * Adds magnitudes with a as the operand of larger or equal exponent, as add0 arranges. d is the
   * word offset of b inside a copy of a at this capacity; when b lies wholly past capacity the
   * result is just a. The sign is copied from a, and add0 restores it afterwards.
   */
  private void add_sub( vlong a, vlong b ) {
    vlong z = new vlong(0,digits.length);
    z.set(a);
    int d = (a.exponent-b.exponent)/32;
    if (d<digits.length) {
      int klast = d+b.length;
      if (z.digits.length < klast) {
        klast = z.digits.length;
      }
      if (klast > z.length) {
        z.length = klast;
      }
      long shift = 0;
      int k;
      // The loop runs from the lowest overlapping word upward; the carry is the quotient by 2^32.
      for (k=klast-1; k>=d; k--) {
        shift += toLong(z.digits[k])+toLong(b.digits[k-d]);
        z.digits[k] = getLow(shift);
        shift = shift/(1L<<32);
      }
      // The carry goes on rippling through the words of a above the overlap.
      for (; shift!=0 && k>=0; k--) {
        shift += toLong(z.digits[k]);
        z.digits[k] = getLow(shift);
        shift = shift/(1L<<32);
      }
      // A carry out of the top becomes a new top word through lput, which raises the exponent 32
      // and may drop the last word.
      if (shift > 0) {
        z.lput(getLow(shift));
      }
      while (z.length>0 && z.digits[z.length-1] == 0) {
        z.length--;
      }
    }
    set(z);
  }

  private void sub_sub( vlong a, vlong b ) {
    sub_sub( a, b, 0 );
  }

  /**
   * Computes |a|-|b| into this when |a| is at least |b|. p counts equal top words removed from
   * both operands, and d aligns b under a by word offset. Leading zero words of the difference are
   * then removed so that digits[0] is nonzero.
   */
  private void sub_sub( vlong a, vlong b, int p ) {
    int d = (a.exponent-b.exponent)/32;
    int len = a.length > (d+a.length) ? a.length-p : d+b.length;
    if (len < a.length) {
      len = a.length;
    }
    vlong z = new vlong(0,len);
    vlong y = new vlong(0,len);
    z.set(a);
    y.set(b);
    if (p > 0) {
      z.lwshift(p);
      y.lwshift(p);
    } else if (d>0) {
      y.rwshift(d);
    }
    long shift = 0;
    for (int k=y.length-1; k>=0; k--) {
      // The 2^32 bias keeps the word difference non-negative; shift/2^32 is 1 without borrow and 0
      // with one, so the next borrow is 1 minus that. z=0, y=1 and borrow 0 give word 0xFFFFFFFF
      // and borrow 1.
      shift = (1L<<32)+toLong(z.digits[k])-toLong(y.digits[k])-shift;
      z.digits[k] = getLow(shift);
      shift = 1-shift/(1L<<32);
    }
    if (z.length<y.length) {
      z.length = y.length;
    }
    while (z.length>0 && z.digits[z.length-1] == 0) {
      z.length--;
    }
    if (z.length == 0) {
      set0(0);
    } else {
      int k = 0;
      for ( ; k<z.length; k++) {
        if (z.digits[k] != 0) {
          break;
        }
      }
      if (k == z.length) {
        set(0);
      } else {
        z.lwshift(k);
        set(z);
      }
    }
  }

  /**
   * When this is zero, or o starts at least 32·capacity bits above this, o replaces this. The
   * mirror case leaves this unchanged. Otherwise signs pick magnitude addition or subtraction;
   * with capacity 16 the cut-off is 512 bits.
   */
  public void add( vlong o ) {
    if (o.length != 0) {
      if (length == 0 || exponent+32*digits.length <= o.exponent) {
        set(o);
      } else if (o.exponent+32*digits.length <= exponent) {
        // ignore it
      } else {
        if (positive == o.positive) {
          add0(o);
        } else {
          sub0(o);
        }
      }
    }
  }

  /**
   * Same as add with the sign of o inverted.
   */
  public void sub( vlong o ) {
    if (o.length != 0) {
      if (length == 0 || exponent+32*digits.length <= o.exponent) {
        set(o);
        positive = !o.positive;
      } else if (o.exponent+32*digits.length <= exponent) {
        // ignore it
      } else {
        if (positive == o.positive) {
          sub0(o);
        } else {
          add0(o);
        }
      }
    }
  }
    
  /**
   * The larger-exponent operand goes first, so the word offset in add_sub is never negative.
   */
  private void add0( vlong o ) {
    boolean sign = positive;
    if (o.exponent > exponent) {
      add_sub(o, this);
    } else {
      add_sub(this, o);
    }
    positive = sign;
  }
    
  /**
   * Subtracts the smaller magnitude from the larger and gives the result the sign of the larger.
   * With equal exponents the first word that differs, read unsigned, decides the order, and the
   * matching top words before it are passed as p so that sub_sub skips them.
   */
  private void sub0( vlong o ) {
    boolean sign = positive;
    if (o.exponent > exponent) {
      sub_sub(o, this);
      positive =  ! sign;
    } else if (exponent > o.exponent) {
      sub_sub(this, o);
      positive =  sign;
    } else {
      int klast = length>o.length ? o.length : length;
      for (int k=0; k<klast; k++) {
        if (toLong(o.digits[k]) > toLong(digits[k])) {
          sub_sub(o, this, k);
          positive =  ! sign;
          return;
        } else if (o.digits[k] != digits[k]) {
          sub_sub(this, o, k);
          positive =  sign;
          return;
        }
      }
      // All shared words match, so the extra words of the longer operand are the whole difference;
      // equal lengths leave exactly zero.
      if (o.length > length) {
        vlong y = new vlong(o);
        y.lwshift(klast);
        y.lset();
        set(y);
        positive = ! sign;
      } else if (o.length < length) {
        lwshift(klast);
        lset();
      } else {
        set0(0);  // The two are equal
      }
    } 
  }

  public void add( int n ) {
    if (n != 0) {
      vlong x = new vlong(n,1);
      add(x);
    }
  }

  public void add( float a ) {
    if (a != 0.0f) {
      // Two words are needed because aligning a 24-bit mantissa can spread it across a word
      // boundary.
      vlong x = new vlong(a, 2);
      add(x);
    }
  }   

  public void add( double a ) {
    if (a != 0.0) {
      // A 64-bit mantissa shifted by up to 31 bits needs up to 95 bits, so three words.
      vlong x = new vlong(a, 3); 
      add(x);
    }
  }   

  /**
   * Builds a one-word value and subtracts it.
   */
  public void sub( int n ) {
    sub(new vlong(n,1));
  }
        
  public void sub( float a ) {
    add(-a);
  }

  public void sub( double a ) {
    add(-a);
  }

  /**
   * Finds the lowest set bit m of n and returns m when n is exactly that bit, otherwise -1. 8
   * gives 3; 12 has lowest bit 2 but 4 != 12, so -1; 0 gives -1; 1<<31 gives 31.
   */
  private static int isPower2( int n ) {
    int a = 1;
    int m= 0;
    for (m=0; m<32; a=a<<1, m++) {
      if ((a|n) == n) {
        break;
      }
    }
    if (m != 32 && a == n) {
      return m;
    } else {
      return -1;
    }
  }

  /**
   * Multiplies by n read unsigned. A power of two only moves the exponent, and adjust then shifts
   * right to realign, which needs a free word for the bits shifted out. digits {5} with exponent
   * 32 times 4: exponent 34, rshift(30) makes {0,20}, and dropping the top word gives {20} with
   * exponent 32.
   */
  private void mul0( int n ) {
    if (n == 0) {
      set0(0);
      return;
    }
    int m = isPower2(n);
    if (m>=0 && length < digits.length) {
      if (m>0) {
        exponent += m;
        adjust();
      }
    } else {
      long shift = 0;
      long nw = toLong(n);
      // Otherwise the word-by-word product runs from the lowest word with a 64-bit carry, and the
      // final carry becomes a new top word through lput.
      for (int k=length-1; k>=0; k--) {
        shift = shift+toLong(digits[k])*nw;
        digits[k] = getLow(shift);
        shift = shift>>>32;
      }
      if (shift > 0) {
        lput(getLow(shift));
      }
    }
  }

  /**
   * A negative n multiplies by the magnitude and flips the sign; zero stays zero and 1 changes
   * nothing.
   */
  public void mul( int n ) {
    if (n < 0) {
      mul0(-n);
      positive = ! positive;
    } else if (length == 0 || n == 1 ) {
      // Either this == 0 or n == 1
    } else if (n == 0) {
      set0(0);
    } else if (n == 1 ) {
      // nop
    } else { 
      mul0(n);
    }
  }

  /**
   * Uses the float mantissa M from set0(float) as an integer factor, then adds y.exponent-32, the
   * scale of M, and realigns with adjust.
   */
  public void mul( float x ) {
    if (x == 0.0f) {
      set0(0);
    } else {
      if (length == 0) {
        // nop
      } else {
        vlong y = new vlong(0,1);
        y.set0(x);
        mul0(y.digits[0]);
        if (x < 0) {
          positive = ! positive;
        }
        exponent = exponent+y.exponent-32;
        adjust();
      }
    }
  }

  /**
   * ±1 only affects the sign; any other value goes through a three-word copy and the full product.
   */
  public void mul( double x ) {
    if (x == 0.0) {
      set(0);
    } else if (Math.abs(x) == 1) {
      if (x < 0.0) {
        positive = ! positive;
      }
    } else {
      vlong t = new vlong(0,3);
      t.set(x);
      mul(t);
    }
  }

  /**
   * Column-wise long multiplication: product column k gathers every pair of words whose indices
   * sum to k. Word i of this times word j of o weighs 2^(e1+e2-32-32(i+j+1)), which explains the
   * product exponent e1+e2-32. For 2·3 with exponent 32 each, column 0 holds 6 and the exponent is
   * 32.
   */
  public void mul( vlong o ) {
    if (length == 0) {
      return;
    } else if (o.length == 0) {
      set0(0);
      return;
    } else {
      // The product keeps up to capacity+1 working words, and set(y) truncates it back to this
      // capacity at the end.
      vlong y = new vlong(0,
            length+o.length < digits.length+2 ? (length+o.length+1) : (digits.length+3));
      y.exponent = exponent + o. exponent-32;
      y.positive = positive == o.positive;
      y.length = y.digits.length-2;
      int over = 0;
      long s = 0;
      for (int k=y.length-1; k>=0; k--) {
        over = 0;
        // Only m with 0<=m<o.length and 0<=k-m<length give valid pairs.
        int mlast = k < o.length ? k : o.length-1;
        for (int m= 0<=(k-length+1) ? k-length+1 : 0; m<=mlast; m++) {
          long s0 = s;
          s = s+toLong(o.digits[m])*toLong(digits[k-m]);
          if (s < s0) {
            over++;
          }
        }
        if (s < 0) {
          over--;
        }
        y.digits[k] = getLow(s);
        // over collects what no longer fits in s, so the carry into the next column is over·2^32
        // plus the high half of s.
        s = toLong(over,getHigh(s));
      }
      // Carries left after the top column become new top words, with over the highest.
      if (s != 0) {
        y.lput(getLow(s));
        if (over != 0) {
          y.lput(over);
        }
      }
      while (y.length > 0 && y.digits[y.length-1] == 0) {
        y.length--;
      }
      set(y);
    }
  }

  /**
   * Zero stays zero; a negative divisor divides by its magnitude and flips the sign.
   */
  public void div( int n ) {
    if (length == 0) {
      // nop
    } else if (n < 0) {
      div0(-n);
      positive =  ! positive;
    } else {
      div0(n);
    }
  }

  /**
   * x is read unsigned, and powers of two only move the exponent while a word is free for the
   * shifted-out bits. Otherwise long division runs from the most significant word, and a leftover
   * remainder fills free words up to capacity. x == 0 reaches the long division and throws
   * ArithmeticException.
   */
  private void div0( int x ) {
    long n = toLong(x);
    int shift = 0;
    int m = isPower2(x);
    if (m>=0 && length < digits.length) {
      if (m>0) {
        exponent -= m;
        adjust();
      }
    } else {
      // Long division from the most significant word, carrying the remainder as the high half of
      // the next dividend.
      for (int k=0; k<length; k++) {
        long num = toLong(shift,digits[k]);
        digits[k] = getLow(num/n);
        shift = getLow(num%n);
      }
      for ( ; shift != 0 && length < digits.length; ) {
        long num = toLong(shift,0);
        digits[length] = getLow(num/n);
        shift = getLow(num%n);
        length++;
      }
      // When the quotient's top word is zero, one word is dropped. If remainder is left, rput adds
      // one more quotient word at the bottom; 1/3 fills every spare word with 0x55555555 and then
      // loses the empty top word.
      if (digits[0] == 0) {
        if (shift != 0) {
          rput(getLow(toLong(shift,0)/n));
        } else {
          lwshift(1);
        }
      }
    }
  }

  /**
   * Divides by the float mantissa M as an integer, then subtracts its scale y.exponent-32 from the
   * exponent and realigns. 1.0f, 0.0f and a zero value return with no change.
   */
  public void div( float x ) {
    if (x == 1.0f || x == 0.0f || length == 0) {
      return;
    } else {
      vlong y = new vlong(0,1);
      y.set0(x);
      div0(y.digits[0]);
      if (x < 0) {
        positive = ! positive;
      }
      exponent = exponent-(y.exponent-32);
      adjust();
    }
  }

  /**
   * Starts from the double reciprocal and refines with Newton's step r ← r − r(rx−1). The loop
   * ends once the correction d is zero or lies entirely below this precision.
   */
  public void inv( vlong x ) {
    double xd = x.toDouble();
    set(1.0/xd);
    positive = x.positive;
    // d has one extra word, so the residual rx−1 keeps bits below this precision.
    vlong d = new vlong(0,digits.length+1);
    do {
      d.set(this);
      d.mul(x);
      d.sub(1);
      d.mul(this);
      sub(d);
    }  while (d.exponent+32*digits.length > exponent && d.length > 0);
  }

  /**
   * Divides by multiplying with the reciprocal computed at this capacity; a zero divisor or zero
   * value returns with no change.
   */
  public void div( vlong x ) {
    if ( x.length == 0 ||length == 0) {
      return;
    } else {
      vlong r = new vlong(0,digits.length);
      r.inv(x);
      mul(r);
    }
  }

  /**
   * Divides the integer words of x by m in place and returns the remainder. klast is the number of
   * integer words, exponent/32, capped at capacity; a non-positive exponent means no integer part
   * and sets x to zero. print uses repeated calls to peel base-10^9 groups least significant
   * first.
   */
  static int mod( vlong x, int m) {
    int mod = 0;
    int klast =  x.exponent < 32*x.digits.length ?  x.exponent/32 : x.digits.length;
    if (klast == 0) {
      x.length = 0;
      return 0;
    } else {
      for (int k=0; k<klast; k++) {
        long a = toLong(mod,x.digits[k]);
        x.digits[k] = getLow(a/m);
        mod = getLow(a%m);
      }
      if (klast > x.length) {
        x.length = klast;
      }
    }
    // A zero top word of the quotient is dropped, so the exponent falls by 32.
    if (x.digits[0] == 0) {
      x.lwshift(1);
    }
    return mod;
  }

  /**
   * Multiplies x by m; if a carry word was prepended, the exponent rose by exactly 32, and that
   * word, the integer overflow, is returned and removed. print uses this to pull the next
   * base-10^9 group from a fraction.
   */
  static int mul( vlong x, int m) {
    int ex = x.exponent;
    x.mul0(m);
    if (x.exponent == ex+32) {
      int shift = x.digits[0];
      x.lwshift(1);
      return shift;
    } else {
      return 0;
    }
  }

  /**
   * Hex dump: exponent, sign, then every word in capacity as 8 hex digits, including words past
   * length.
   */
  public void check( ) {
    if (length == 0) {
      System.out.println("0");
    } else {
      int n;
      System.out.print(exponent);
      System.out.print(positive ? "+" : "-");
      for (int k=0; k<digits.length; k++) {
        int m = 15<<28;
        for (n=28; n>=0; n=n-4) {
          // The mask selects one nibble, and >>>n brings it down to 0..15.
          int t = (m&digits[k])>>>n;
          switch (t) {
            case 10: System.out.print("A"); break;
            case 11: System.out.print("B"); break;
            case 12: System.out.print("C"); break;
            case 13: System.out.print("D"); break;
            case 14: System.out.print("E"); break;
            case 15: System.out.print("F"); break;
            default: System.out.print(t);
          }
          m = m>>>4;
        } 
        System.out.print(" ") ;
      } 
    }
    System.out.println("");
  }

  public void print() {
    print(-1);
  }
  public void print( int nlen ) {
    if (length == 0) {
      System.out.println("0");
      return;
    }
    // Decimal output runs in groups of 9 digits, one group per division or multiplication by 10^9.
    int base = 1000000000;
    // y has room for every word of the integer part, so that mod divides all of it.
    vlong y = new vlong(0, exponent/32 > digits.length ? exponent/32 : digits.length);
    y.set(this);
    int m = 32*length;
    int e10 = 0;
    // While the integer part spans more bits than the stored words, dividing by 10^9 shortens it,
    // and each division adds 9 to the printed E power.
    while (y.exponent > m) {
      mod(y,base);
      e10 += 9;
    }
    if (!positive) {
      System.out.print("-");
    }
    if (y.exponent > 0) {
      // x has exactly the integer words, so set drops the fraction.
      vlong x = new vlong(0,y.exponent/32);
      x.set(y);
      int d[] = new int[(int)(exponent/32 * 1.070328873472)+1];
      int k = 0;
      while (x.length != 0) {
        d[k] = mod(x,base);
        k++;
      }
      // The top group prints unpadded; the lower groups are left-padded with zeros to 9 digits.
      System.out.print(d[--k]);
      while (k>0) {
        k--;
        String s = Integer.toString(d[k]);
        StringBuffer sb = new StringBuffer(9);
        for (int p=s.length(); p<9; p++) {
          sb.append(0);
        }
        sb.append(s);
        System.out.print(sb);
      }
    }
    if (e10 > 0) {
      System.out.println(" E"+e10);
      return;
    } else if (exponent < m) {
      // Fraction part: a leading run of zero fraction words is removed by multiplying by 10^9,
      // which counts -9 in the E power each time.
      y.set(this);
      System.out.print(y.exponent > 0 ? "." : "0.");
      e10 = 0;
      while (y.exponent < 0) {
        y.mul(base);
        e10 -= 9;
      }
      int n = y.exponent/32;
      // The integer words are removed, leaving a pure fraction for the static mul.
      y.lwshift(n);
      vlong x = new vlong(0,digits.length-n);  
      x.set(y);
      int klast;
      if (nlen >= 0) {
        // nlen digits need ceil(nlen/9) groups, so 20 digits gives 3.
        klast =  ((nlen)+8)/9;
      } else {
        klast = (int)(x.length * 1.070328873472)+1;
      }
      for (int k=0; k<klast && x.length>0; k++) {
        String s = Integer.toString(mul(x, base));
        StringBuffer sb = new StringBuffer(9);
        for (int p=s.length(); p<9; p++) {
          sb.append(0);
        }
        sb.append(s);
        System.out.print(sb);
      }
      if (e10 < 0) {
        System.out.print(" E"+e10);
      }
    }
    System.out.println("");
  }

  public void exp( double x ) {
    if (x == 0.0) {
      set(1);
    } else {
      // A three-word copy holds the double exactly after alignment.
      vlong t = new vlong( x, 3);
      exp(t);
    }
  }

  /**
   * Taylor series: the term d starts at 1 and becomes d·t/k at step k, so step 3 adds t³/6.
   * Summing ends when a term is zero or starts 32·capacity bits below the sum.
   */
  public void exp( float t ) {
    if (t == 0.0f) {
      set(1);
    } else {
      vlong d = new vlong(1,digits.length);
      set(d);
      int k = 0;
      while (d.exponent+32*digits.length > exponent && d.length != 0) {
        k++;
        d.mul(t);
        d.div(k);
        add(d);
      }
    }
  }

  /**
   * The same series with a vlong argument.
   */
  public void exp( vlong t ) {
    if (t.length == 0) {
      set(1);
    } else {
      vlong d = new vlong(1,digits.length);
      set(d);
      int k = 0;
      while (d.exponent+32*digits.length > exponent && d.length != 0) {
        k++;
        d.mul(t);
        d.div(k);
        add(d);
      }
    }
  }

  public void log( float x ) {
    log((double) x);
  }

  /**
   * Splits x as d0·2^m with d0 in [1,2), then finds ln d0 as p + ln z, where p is a float estimate
   * and z = d0·e^(-p) lies close to 1. The result adds m·ln2. For x=8: lset0 gives 0x80000000 with
   * exponent 4, so m=3, d0=1, z=1, t=0, and the result is 3·ln2.
   */
  public void log( double x ) {
    vlong z = new vlong(0,digits.length);
    vlong r = new vlong(x,3);
    r.lset0();
    // With bit 31 set, r lies in [2^(e-1), 2^e); setting exponent 0 puts r in [1/2,1), so x =
    // 2r·2^(e-1).
    int m = r.exponent-1 ;
    r.exponent = 0;

    double d0 = 2.0*r.toDouble();
    float p = (float) Math.log(d0);
    z.exp(-p);
    z.mul(d0);

    vlong t = new vlong(0,digits.length);
    vlong t2 = new vlong(0,digits.length);
    vlong den = new vlong(z);
    den.add(1);
    t.set(z);
    t.sub(1);    
    // ln z = 2·Σ t^(2j+1)/(2j+1) with t=(z-1)/(z+1); t is small because z is near 1.
    t.div(den);

    t2.set(t);
    t2.mul(t);
    vlong d = new vlong(t);
    d.mul(2);
    set(d);
    int k = 1;
    // d keeps 2·t^k and only the copy dk is divided by k, so the next power comes from d alone.
    while (d.exponent+32*digits.length > exponent && d.length != 0) {
      k += 2;
      d.mul(t2);
      vlong dk = new vlong(d);
      dk.div(k);
      add(dk);
    }
    add(p);
    t.set(ln2);
    t.mul(m);
    add(t);
  }

  /**
   * Works at 16 words whatever this capacity is, with t = x/2; at the end the result is truncated
   * into this. A negative n reuses the positive case and flips the sign for odd n.
   */
  public void neumann(int n, float x) {
    vlong ylong = new vlong(0,16);
    float t = 0.5f*x;

    if (n < 0) {
      neumann(-n,x);
      if (n%2 != 0) {
        positive = ! positive;
      }
      return;
    }

    vlong y0 = new vlong(0,ylong.digits.length);
    switch (n) {
      case 0:
        y0.set(0);
        break;
      case 1:
        y0.set(1);
        y0.div(t);
        break;
      // The finite part is folded as nested factors: per pass a gains t²/((n-k)k) plus 1, and b
      // gains (n-k)k/t² plus 1. The two meet in the middle, with separate final steps for odd and
      // even n.
      default:
        int k = 1;
        vlong a = new vlong(1,ylong.digits.length);
          vlong b = new vlong(1,ylong.digits.length);
        while(n > 2*k+1) {
          a.mul(t);
          a.mul(t);
          a.div((n-k)*k);
          a.add(1);
          b.div(t);
          b.div(t);
          b.mul((n-k)*k);
          b.add(1);
          k++;
        }
        if (n == 2*k+1) {
          a.mul(t);
          a.div((n-k)*k);
          b.div(t);
          b.div(t);
          b.mul((n-k)*k);
          b.add(1);
          b.div(t);
        } else {
          a.div(k);
          b.mul(k);
          b.div(t);
          b.div(t);
        }
        y0.set(b);
        y0.add(a);
        break;
    }
    vlong b = new vlong(0,ylong.digits.length);  //  b = sum(0,n-1, 1/(k+1))
    for (int k=n; k > 0; k--) {
      {
        vlong r = new vlong(1,ylong.digits.length);
        r.div(k);
        b.add(r);
      }
    }
    {
      // b now holds the harmonic sum minus 2(log t + gamma).
      vlong a = new vlong(0,ylong.digits.length);
      a.log(t);
      a.add(gamma);
      a.mul(2);
      b.sub(a);
    }
    int m = 0;
    {
      vlong a;
      vlong d = new vlong(1,ylong.digits.length);  // d = (-t^2)^m * n! / (m!*(n+m)!)
      a = new vlong(b);
      vlong y1 = new vlong(0,ylong.digits.length);
      y1.set(b);

      // Each term m adds 1/m + 1/(n+m), written as (2m+n)/(m(n+m)), to b and adds d·b to y1. The
      // loop stops when the term is zero or below the 16-word precision of y1.
      while (a.exponent+32*ylong.digits.length > y1.exponent && a.length != 0) {
        {
          m++;
          d.mul(t);
          d.mul(-t);
          d.div(m*(n+m));
          {
            vlong r = new vlong(2*m+n,ylong.digits.length);
            r.div(m*(n+m));
            b.add(r);
          }
          a.set(d);
          a.mul(b);
          y1.add(a);
        }
      }
      // Scales the series by t^n/n!.
      for (int k=1; k <= n; k++) {
        y1.mul(t);
        y1.div(k);
      }
      y0.add(y1);
    }
    // The sum is multiplied by rpi and negated before being copied out.
    y0.mul(rpi);
    y0.positive = ! y0.positive;
    ylong.set(y0);

    set(ylong);  // copy result into this
  }
}
