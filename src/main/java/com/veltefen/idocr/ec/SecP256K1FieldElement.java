/*
 * Holds one element of a prime field whose bound is curveOrder, stored as the int array x, and
 * implements the ECFieldElement arithmetic by handing each operation to SecP256K1Field, Nat256 and
 * Mod. Each arithmetic method gets a result array from Nat256, fills it from this.x and, where
 * needed, the other element's x, and wraps it in a new element, so callers chain operations on the
 * returned values. Methods taking another element cast it to SecP256K1FieldElement, so passing any
 * other ECFieldElement subtype throws ClassCastException.
 */
package com.veltefen.idocr.ec;

import java.math.BigInteger;

public class SecP256K1FieldElement
        extends ECFieldElement {
    public static final BigInteger curveOrder = SecP256K1Curve.j;
    /**
     * Public and assignable, and the int[] constructor stores a caller's array directly, so the
     * array may be shared with code outside this element.
     */
    public int[] x;

    public SecP256K1FieldElement() {
        this.x = Nat256.a();
    }

    /**
     * Only values from 0 to curveOrder minus one are accepted; null, -1 and curveOrder itself all
     * throw IllegalArgumentException.
     */
    public SecP256K1FieldElement(BigInteger bigInteger) {
        if (bigInteger == null || bigInteger.signum() < 0 || bigInteger.compareTo(curveOrder) >= 0) {
            throw new IllegalArgumentException("x value invalid for SecP256K1FieldElement");
        }
        this.x = SecP256K1Field.a(bigInteger);
    }

    /**
     * Keeps the given array without copying, so later writes by the caller change this element's
     * value.
     */
    public SecP256K1FieldElement(int[] x) {
        this.x = x;
    }

    @Override
    public ECFieldElement add(ECFieldElement other) {
        int[] result = Nat256.a();
        SecP256K1Field.a(this.x, ((SecP256K1FieldElement) other).x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public ECFieldElement addOne() {
        int[] result = Nat256.a();
        SecP256K1Field.a(this.x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public ECFieldElement divide(ECFieldElement other) {
        int[] result = Nat256.a();
        // This Mod call matches the one in invert() applied to other, and the next call matches
        // multiply(), so the quotient is this times the inverse of other.
        Mod.a(SecP256K1Field.a, ((SecP256K1FieldElement) other).x, result);
        SecP256K1Field.b(result, this.x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public boolean equals(Object object) {
        if (object == this) {
            return true;
        }
        if (!(object instanceof SecP256K1FieldElement)) {
            return false;
        }
        SecP256K1FieldElement secP256K1FieldElement = (SecP256K1FieldElement) object;
        // Equality depends only on the contents of x, and hashCode below combines only x with the
        // constant bound, so the two stay consistent.
        return Nat256.b(this.x, secP256K1FieldElement.x);
    }

    @Override
    public int getFieldSize() {
        // The size comes from the bit length of curveOrder, not from x, so every element reports
        // the same size.
        return curveOrder.bitLength();
    }

    public int hashCode() {
        return curveOrder.hashCode() ^ Pack.b(this.x, 0, 8);
    }

    @Override
    public ECFieldElement invert() {
        int[] result = Nat256.a();
        Mod.a(SecP256K1Field.a, this.x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public boolean isOne() {
        return Nat256.a(this.x);
    }

    @Override
    public boolean isZero() {
        return Nat256.b(this.x);
    }

    @Override
    public ECFieldElement multiply(ECFieldElement other) {
        int[] result = Nat256.a();
        SecP256K1Field.b(this.x, ((SecP256K1FieldElement) other).x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public ECFieldElement negate() {
        int[] result = Nat256.a();
        SecP256K1Field.b(this.x, result);
        return new SecP256K1FieldElement(result);
    }

    // Square root by an addition chain; null when this element has no square root.
    @Override
    public ECFieldElement sqrt() {
        ECFieldElement root;
        int[] value = this.x;
        // Zero and one are tested with the same calls isZero() and isOne() use, and each is
        // returned as its own root.
        if (!(Nat256.b(value) || Nat256.a(value))) {
            // The temporaries t1 and t2 are overwritten in place many times, while x2, x3 and x22
            // must stay unchanged after they are built because later steps multiply them back in.
            int[] x2 = Nat256.a();
            SecP256K1Field.d(value, x2);
            SecP256K1Field.b(x2, value, x2);
            int[] x3 = Nat256.a();
            SecP256K1Field.d(x2, x3);
            SecP256K1Field.b(x3, value, x3);
            int[] t1 = Nat256.a();
            SecP256K1Field.a(x3, 3, t1);
            SecP256K1Field.b(t1, x3, t1);
            SecP256K1Field.a(t1, 3, t1);
            SecP256K1Field.b(t1, x3, t1);
            SecP256K1Field.a(t1, 2, t1);
            SecP256K1Field.b(t1, x2, t1);
            int[] x22 = Nat256.a();
            SecP256K1Field.a(t1, 11, x22);
            SecP256K1Field.b(x22, t1, x22);
            SecP256K1Field.a(x22, 22, t1);
            SecP256K1Field.b(t1, x22, t1);
            int[] t2 = Nat256.a();
            SecP256K1Field.a(t1, 44, t2);
            SecP256K1Field.b(t2, t1, t2);
            int[] x176 = Nat256.a();
            SecP256K1Field.a(t2, 88, x176);
            SecP256K1Field.b(x176, t2, x176);
            SecP256K1Field.a(x176, 44, t2);
            SecP256K1Field.b(t2, t1, t2);
            SecP256K1Field.a(t2, 3, t1);
            SecP256K1Field.b(t1, x3, t1);
            SecP256K1Field.a(t1, 23, t1);
            SecP256K1Field.b(t1, x22, t1);
            SecP256K1Field.a(t1, 6, t1);
            SecP256K1Field.b(t1, x2, t1);
            SecP256K1Field.a(t1, 2, t1);
            // The candidate is squared with the call square() uses, reusing x2 as scratch, and
            // compared with the input using the call equals() uses; any mismatch means no root
            // exists.
            SecP256K1Field.d(t1, x2);
            root = !Nat256.b(value, x2) ? null : new SecP256K1FieldElement(t1);
        } else {
            root = this;
        }
        return root;
    }

    @Override
    public ECFieldElement square() {
        int[] result = Nat256.a();
        SecP256K1Field.d(this.x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public ECFieldElement subtract(ECFieldElement other) {
        int[] result = Nat256.a();
        SecP256K1Field.d(this.x, ((SecP256K1FieldElement) other).x, result);
        return new SecP256K1FieldElement(result);
    }

    @Override
    public boolean testBitZero() {
        // True only when this call on index 0 yields exactly 1; any other result gives false.
        return Nat256.a(this.x, 0) == 1;
    }

    @Override
    public BigInteger toBigInteger() {
        return Nat256.c(this.x);
    }

}
