/*
 * Implements affine elliptic-curve point arithmetic for a fixed set of domain parameters chosen by
 * a numeric id. forParameterId builds an instance from hex constants. Callers then use
 * randomPrivateKey for scalars, multiply and mappedGenerator for point results, and validate to
 * check input points. Points travel as uncompressed byte strings: decode checks them against the
 * curve equation and encode rebuilds them at the fixed coordinate width. ladder and add work on
 * BigInteger pairs in which null stands for the point at infinity. A result at infinity is
 * reported as ACCESS_DENIED and a bad input point as MALFORMED.
 */
package app.synobex.identity;

import java.math.BigInteger;
import java.security.SecureRandom;

/** Minimal short-Weierstrass EC arithmetic over the supported domain parameters. */
final class EcCurve {
  /**
   * One generator shared by every instance, used only to draw private scalars.
   */
  private static final SecureRandom RANDOM = new SecureRandom();

  final int parameterId;
  /**
   * Byte width of one coordinate, derived from the bit length of p; encode, decode and the slicing
   * of the generator all depend on it.
   */
  final int coordinateSize;
  private final BigInteger p;
  private final BigInteger a;
  private final BigInteger b;
  private final BigInteger order;
  /**
   * Generator held as an {x, y} pair; it is not run through decode, so it is never checked against
   * the curve equation.
   */
  private final BigInteger[] generator;

  private EcCurve(
      int parameterId,
      String p,
      String a,
      String b,
      String g,
      String order) {
    this.parameterId = parameterId;
    this.p = new BigInteger(p, 16);
    this.a = new BigInteger(a, 16);
    this.b = new BigInteger(b, 16);
    this.order = new BigInteger(order, 16);
    // Rounds the bit length up to whole bytes: a 256-bit p gives (256 + 7) / 8 = 32, and a 255-bit
    // p also gives 32.
    coordinateSize = (this.p.bitLength() + 7) / 8;
    // The generator string is read as one leading byte followed by x and y of coordinateSize bytes
    // each; the leading byte is skipped, not checked.
    byte[] point = Bytes.hex(g);
    this.generator =
        new BigInteger[] {
          new BigInteger(1, Bytes.slice(point, 1, 1 + coordinateSize)),
          new BigInteger(1, Bytes.slice(point, 1 + coordinateSize, point.length))
        };
  }

  /**
   * Each call builds a fresh instance from the constants for one of ids 12 through 18; any other
   * id fails with UNSUPPORTED_CHIP.
   */
  static EcCurve forParameterId(int id) throws ChipException {
    switch (id) {
      case 12:
        return new EcCurve(
            12,
            "ffffffff00000001000000000000000000000000ffffffffffffffffffffffff",
            "ffffffff00000001000000000000000000000000fffffffffffffffffffffffc",
            "5ac635d8aa3a93e7b3ebbd55769886bc651d06b0cc53b0f63bce3c3e27d2604b",
            "046b17d1f2e12c4247f8bce6e563a440f277037d812deb33a0f4a13945d898c2964fe342e2fe1a7f9b8ee7eb4a7c0f9e162bce33576b315ececbb6406837bf51f5",
            "ffffffff00000000ffffffffffffffffbce6faada7179e84f3b9cac2fc632551");
      case 13:
        return new EcCurve(
            13,
            "a9fb57dba1eea9bc3e660a909d838d726e3bf623d52620282013481d1f6e5377",
            "7d5a0975fc2c3057eef67530417affe7fb8055c126dc5c6ce94a4b44f330b5d9",
            "26dc5c6ce94a4b44f330b5d9bbd77cbf958416295cf7e1ce6bccdc18ff8c07b6",
            "048bd2aeb9cb7e57cb2c4b482ffc81b7afb9de27e1e3bd23c23a4453bd9ace3262547ef835c3dac4fd97f8461a14611dc9c27745132ded8e545c1d54c72f046997",
            "a9fb57dba1eea9bc3e660a909d838d718c397aa3b561a6f7901e0e82974856a7");
      case 14:
        return new EcCurve(
            14,
            "d35e472036bc4fb7e13c785ed201e065f98fcfa6f6f40def4f92b9ec7893ec28fcd412b1f1b32e27",
            "3ee30b568fbab0f883ccebd46d3f3bb8a2a73513f5eb79da66190eb085ffa9f492f375a97d860eb4",
            "520883949dfdbc42d3ad198640688a6fe13f41349554b49acc31dccd884539816f5eb4ac8fb1f1a6",
            "0443bd7e9afb53d8b85289bcc48ee5bfe6f20137d10a087eb6e7871e2a10a599c710af8d0d39e2061114fdd05545ec1cc8ab4093247f77275e0743ffed117182eaa9c77877aaac6ac7d35245d1692e8ee1",
            "d35e472036bc4fb7e13c785ed201e065f98fcfa5b68f12a32d482ec7ee8658e98691555b44c59311");
      case 15:
        return new EcCurve(
            15,
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000ffffffff",
            "fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffeffffffff0000000000000000fffffffc",
            "b3312fa7e23ee7e4988e056be3f82d19181d9c6efe8141120314088f5013875ac656398d8a2ed19d2a85c8edd3ec2aef",
            "04aa87ca22be8b05378eb1c71ef320ad746e1d3b628ba79b9859f741e082542a385502f25dbf55296c3a545e3872760ab73617de4a96262c6f5d9e98bf9292dc29f8f41dbd289a147ce9da3113b5f0b8c00a60b1ce1d7e819d7a431d7c90ea0e5f",
            "ffffffffffffffffffffffffffffffffffffffffffffffffc7634d81f4372ddf581a0db248b0a77aecec196accc52973");
      case 16:
        return new EcCurve(
            16,
            "8cb91e82a3386d280f5d6f7e50e641df152f7109ed5456b412b1da197fb71123acd3a729901d1a71874700133107ec53",
            "7bc382c63d8c150c3c72080ace05afa0c2bea28e4fb22787139165efba91f90f8aa5814a503ad4eb04a8c7dd22ce2826",
            "04a8c7dd22ce28268b39b55416f0447c2fb77de107dcd2a62e880ea53eeb62d57cb4390295dbc9943ab78696fa504c11",
            "041d1c64f068cf45ffa2a63a81b7c13f6b8847a3e77ef14fe3db7fcafe0cbd10e8e826e03436d646aaef87b2e247d4af1e8abe1d7520f9c2a45cb1eb8e95cfd55262b70b29feec5864e19c054ff99129280e4646217791811142820341263c5315",
            "8cb91e82a3386d280f5d6f7e50e641df152f7109ed5456b31f166e6cac0425a7cf3ab6af6b7fc3103b883202e9046565");
      case 17:
        return new EcCurve(
            17,
            "aadd9db8dbe9c48b3fd4e6ae33c9fc07cb308db3b3c9d20ed6639cca703308717d4d9b009bc66842aecda12ae6a380e62881ff2f2d82c68528aa6056583a48f3",
            "7830a3318b603b89e2327145ac234cc594cbdd8d3df91610a83441caea9863bc2ded5d5aa8253aa10a2ef1c98b9ac8b57f1117a72bf2c7b9e7c1ac4d77fc94ca",
            "3df91610a83441caea9863bc2ded5d5aa8253aa10a2ef1c98b9ac8b57f1117a72bf2c7b9e7c1ac4d77fc94cadc083e67984050b75ebae5dd2809bd638016f723",
            "0481aee4bdd82ed9645a21322e9c4c6a9385ed9f70b5d916c1b43b62eef4d0098eff3b1f78e2d0d48d50d1687b93b97d5f7c6d5047406a5e688b352209bcb9f8227dde385d566332ecc0eabfa9cf7822fdf209f70024a57b1aa000c55b881f8111b2dcde494a5f485e5bca4bd88a2763aed1ca2b2fa8f0540678cd1e0f3ad80892",
            "aadd9db8dbe9c48b3fd4e6ae33c9fc07cb308db3b3c9d20ed6639cca70330870553e5c414ca92619418661197fac10471db1d381085ddaddb58796829ca90069");
      case 18:
        return new EcCurve(
            18,
            "01ffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffff",
            "01fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffc",
            "0051953eb9618e1c9a1f929a21a0b68540eea2da725b99b315f3b8b489918ef109e156193951ec7e937b1652c0bd3bb1bf073573df883d2c34f1ef451fd46b503f00",
            "0400c6858e06b70404e9cd9e3ecb662395b4429c648139053fb521f828af606b4d3dbaa14b5e77efe75928fe1dc127a2ffa8de3348b3c1856a429bf97e7e31c2e5bd66011839296a789a3bc0045c8a5fb42c7d1bd998f54449579b446817afbd17273e662c97ee72995ef42640c550b9013fad0761353c7086a272c24088be94769fd16650",
            "01fffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffffa51868783bf2f966b7fcc0148f709a5d03bb5c9b8899c47aebb6fb71e91386409");
      default:
        throw new ChipException(ChipException.Kind.UNSUPPORTED_CHIP);
    }
  }

  /**
   * Byte width of a scalar, taken from the group order rather than from p, so it can differ from
   * coordinateSize.
   */
  int scalarSize() {
    return (order.bitLength() + 7) / 8;
  }

  /**
   * Rejection sampling: draws order.bitLength() random bits and retries until the value lies in 1
   * to order - 1, so every accepted key is a nonzero scalar below the order; the result is
   * left-padded to scalarSize bytes.
   */
  byte[] randomPrivateKey() {
    BigInteger key;
    do {
      key = new BigInteger(order.bitLength(), RANDOM);
    } while (key.signum() == 0 || key.compareTo(order) >= 0);
    return fixed(key, scalarSize());
  }

  /**
   * Computes scalar times the given point, or times the generator when point is null. The scalar
   * bytes are read as unsigned big-endian, and a given point first passes through decode, which
   * can throw MALFORMED.
   */
  byte[] multiply(byte[] scalar, byte[] point) throws ChipException {
    BigInteger[] base = point == null ? generator : decode(point);
    BigInteger[] res = ladder(new BigInteger(1, scalar), base);
    // A null result is the point at infinity, which comes from a zero scalar or from a scalar that
    // is a multiple of the point's order.
    if (res == null) throw new ChipException(ChipException.Kind.ACCESS_DENIED);
    return encode(res);
  }

  /**
   * Returns scalar times the generator plus the decoded point x; with a zero scalar the ladder
   * yields infinity and the result is the decoded point itself.
   */
  byte[] mappedGenerator(byte[] scalar, byte[] x) throws ChipException {
    BigInteger[] res = add(ladder(new BigInteger(1, scalar), generator), decode(x));
    // Infinity arises here when x is the negation of scalar times the generator.
    if (res == null) throw new ChipException(ChipException.Kind.ACCESS_DENIED);
    return encode(res);
  }

  /**
   * Throws MALFORMED for any encoding that decode rejects; the decoded coordinates are dropped.
   */
  void validate(byte[] point) throws ChipException {
    decode(point);
  }

  private BigInteger[] decode(byte[] point) throws ChipException {
    // Only the uncompressed form is accepted: a 0x04 prefix, then x, then y. With 32-byte
    // coordinates the input must be exactly 65 bytes.
    if (point == null || point.length != 1 + coordinateSize * 2 || point[0] != 0x04) {
      throw new ChipException(ChipException.Kind.MALFORMED);
    }
    BigInteger x = new BigInteger(1, Bytes.slice(point, 1, 1 + coordinateSize));
    BigInteger y = new BigInteger(1, Bytes.slice(point, 1 + coordinateSize, point.length));
    // Each coordinate must already be a reduced field element below p.
    if (x.compareTo(p) >= 0 || y.compareTo(p) >= 0) {
      throw new ChipException(ChipException.Kind.MALFORMED);
    }
    // Checks y^2 = x^3 + a*x + b mod p, so only points on the curve pass.
    BigInteger lhs = y.multiply(y).mod(p);
    BigInteger rhs = x.pow(3).add(a.multiply(x)).add(b).mod(p);
    if (!lhs.equals(rhs)) {
      throw new ChipException(ChipException.Kind.MALFORMED);
    }
    return new BigInteger[] {x, y};
  }

  private byte[] encode(BigInteger[] point) {
    return Bytes.concat(
        new byte[] {0x04}, fixed(point[0], coordinateSize), fixed(point[1], coordinateSize));
  }

  /**
   * Converts a non-negative value to exactly size big-endian bytes. toByteArray may add a leading
   * zero sign byte or return fewer bytes than size, so the low n bytes are copied right-aligned
   * and the rest stays zero. A full 32-byte value with its top bit set gives a 33-byte raw array
   * whose first byte is dropped; 5 with size 4 gives {0, 0, 0, 5}.
   */
  private static byte[] fixed(BigInteger value, int size) {
    byte[] raw = value.toByteArray();
    byte[] out = new byte[size];
    int n = Math.min(raw.length, size);
    System.arraycopy(raw, raw.length - n, out, size - n, n);
    return out;
  }

  /**
   * Montgomery-style ladder from the top bit down; after every step addend equals result plus
   * point. For scalar 5 (binary 101), starting from result = infinity and addend = P: bit 1 gives
   * P and 2P, bit 0 gives 2P and 3P, bit 1 gives 5P and 6P, so 5P is returned. A zero scalar skips
   * the loop and returns null.
   */
  private BigInteger[] ladder(BigInteger scalar, BigInteger[] point) {
    BigInteger[] result = null;
    BigInteger[] addend = point;
    for (int i = scalar.bitLength() - 1; i >= 0; i--) {
      if (scalar.testBit(i)) {
        result = add(result, addend);
        addend = add(addend, addend);
      } else {
        addend = add(result, addend);
        result = add(result, result);
      }
    }
    return result;
  }

  /**
   * Affine addition in which null is the point at infinity and acts as the identity, so doubling
   * infinity also returns null.
   */
  private BigInteger[] add(BigInteger[] x, BigInteger[] y) {
    if (x == null) return y;
    if (y == null) return x;
    BigInteger slope;
    if (x[0].equals(y[0])) {
      // Equal x with different y means the two points are negatives of each other, and doubling a
      // point with y = 0 meets a vertical tangent; both cases give infinity.
      if (!x[1].equals(y[1]) || x[1].signum() == 0) return null;
      // Tangent slope (3x^2 + a) / (2y) for doubling; the division is done as multiplication by
      // the inverse mod p.
      BigInteger numerator =
          x[0].pow(2).multiply(BigInteger.valueOf(3)).add(a).mod(p);
      slope = numerator.multiply(x[1].shiftLeft(1).modInverse(p)).mod(p);
    } else {
      // Chord slope (y2 - y1) / (x2 - x1); the x values differ in this branch, so the denominator
      // is nonzero.
      slope = y[1].subtract(x[1]).multiply(y[0].subtract(x[0]).modInverse(p)).mod(p);
    }
    // BigInteger.mod always returns a value from 0 to p - 1, so negative intermediate differences
    // still give reduced coordinates.
    BigInteger rx = slope.pow(2).subtract(x[0]).subtract(y[0]).mod(p);
    BigInteger ry = slope.multiply(x[0].subtract(rx)).subtract(x[1]).mod(p);
    return new BigInteger[] {rx, ry};
  }
}
