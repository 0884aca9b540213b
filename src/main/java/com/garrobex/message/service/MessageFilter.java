/*
 * Holds a message filter made of optional integer minimum and maximum values and a list of
 * criteria, and lets it be flattened into an Android Parcel and rebuilt from one. Each class
 * writes its fields in a fixed order in writeToParcel and reads them back in the same order in its
 * Parcel constructor. Subclasses of Criterion first write and read the inherited value string
 * through super, then their own fields. The criteria list is written element by element with each
 * element's class name, so each subclass is rebuilt as itself through its own CREATOR.
 */
package com.garrobex.message.service;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;

public class MessageFilter implements Parcelable {
    /**
     * Used by the platform to rebuild a filter, delegating to the Parcel constructor below.
     */
    public static final Parcelable.Creator<MessageFilter> CREATOR =
            new Parcelable.Creator<MessageFilter>() {
                public MessageFilter createFromParcel(Parcel in) {
                    return new MessageFilter(in);
                }
 
                public MessageFilter[] newArray(int size) {
                    return new MessageFilter[size];
                }
    };

    /**
     * Starts with an empty criteria list and both bounds null, meaning unset.
     */
    public MessageFilter() {
        criteria = new ArrayList<Criterion>();
    }
    
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        // Null is encoded as -1, and the reader maps any negative value back to null, so a bound
        // deliberately set to a negative number such as -5 also comes back as null.
        out.writeInt(minValue != null ? minValue : -1);
        out.writeInt(maxValue != null ? maxValue : -1);
        // writeList records each criterion's class name before its fields, which is what lets the
        // reader pick the matching subclass.
        out.writeList(criteria);
    }

    /**
     * Reads fields in the order writeToParcel wrote them, so changing the order in one method
     * without the other shifts every later read.
     */
    public MessageFilter(Parcel in) {
        minValue = in.readInt();
        if (minValue < 0) minValue = null;
        maxValue = in.readInt();
        if (maxValue < 0) maxValue = null;
        // Criterion's class loader is passed so the nested subclasses named in the stream can be
        // loaded. A list written as null comes back null here rather than empty.
        criteria = in.readArrayList(Criterion.class.getClassLoader());
    }

    public static class Criterion implements Parcelable {
        public static final Parcelable.Creator<Criterion> CREATOR =
                new Parcelable.Creator<Criterion>() {
                    public Criterion createFromParcel(Parcel in) {
                        return new Criterion(in);
                    }
     
                    public Criterion[] newArray(int size) {
                        return new Criterion[size];
                    }
        };

        public Criterion() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            // Every subclass writes this first, so it must stay the first field read in the Parcel
            // constructor.
            out.writeString(value);
        }

        public Criterion(Parcel in) {
            this.value = in.readString();
        }
        
        public String value;
    }
    
    public static class MaskCriterion extends Criterion {
        public static final Parcelable.Creator<MaskCriterion> CREATOR =
                new Parcelable.Creator<MaskCriterion>() {
                    public MaskCriterion createFromParcel(Parcel in) {
                        return new MaskCriterion(in);
                    }
     
                    public MaskCriterion[] newArray(int size) {
                        return new MaskCriterion[size];
                    }
        };

        public MaskCriterion() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // mask and match are read back in this same order, after the inherited value.
            out.writeInt(mask);
            out.writeInt(match);
        }

        public MaskCriterion(Parcel in) {
            super(in);
            this.mask = in.readInt();
            this.match = in.readInt();
        }
        
        public int mask;
        public int match;
    }
    
    public static class RangeCriterion extends Criterion {
        public static final Parcelable.Creator<RangeCriterion> CREATOR =
                new Parcelable.Creator<RangeCriterion>() {
                    public RangeCriterion createFromParcel(Parcel in) {
                        return new RangeCriterion(in);
                    }
     
                    public RangeCriterion[] newArray(int size) {
                        return new RangeCriterion[size];
                    }
        };

        public RangeCriterion() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // writeLong unboxes these Long fields, so both must be non-null before the criterion
            // is written. On reading, they always come back non-null.
            out.writeLong(minimum);
            out.writeLong(maximum);
        }

        public RangeCriterion(Parcel in) {
            super(in);
            this.minimum = in.readLong();
            this.maximum = in.readLong();
        }
        
        public Long minimum;
        public Long maximum;
    }

    public static class NumberCriterion extends Criterion {
        public static final Parcelable.Creator<NumberCriterion> CREATOR =
                new Parcelable.Creator<NumberCriterion>() {
                    public NumberCriterion createFromParcel(Parcel in) {
                        return new NumberCriterion(in);
                    }
     
                    public NumberCriterion[] newArray(int size) {
                        return new NumberCriterion[size];
                    }
        };

        public NumberCriterion() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            // A null array survives the round trip, because writeLongArray records it as absent
            // and createLongArray then returns null.
            out.writeLongArray(numbers);
        }

        public NumberCriterion(Parcel in) {
            super(in);
            this.numbers = in.createLongArray();
        }
        
        public long[] numbers;
    }

    public static class StringCriterion extends Criterion {
        public static final Parcelable.Creator<StringCriterion> CREATOR =
                new Parcelable.Creator<StringCriterion>() {
                    public StringCriterion createFromParcel(Parcel in) {
                        return new StringCriterion(in);
                    }
     
                    public StringCriterion[] newArray(int size) {
                        return new StringCriterion[size];
                    }
        };

        public StringCriterion() {
        }

        public int describeContents() {
            return 0;
        }

        public void writeToParcel(Parcel out, int flags) {
            super.writeToParcel(out, flags);
            out.writeStringArray(strings);
            // this.flags is needed because the method's flags parameter shadows the field. The
            // parameter holds Parcel write flags, not this criterion's flags.
            out.writeInt(this.flags);
        }

        public StringCriterion(Parcel in) {
            super(in);
            this.strings = in.createStringArray();
            this.flags = in.readInt();
        }

		public String[] strings;
        public int flags;
    }

    /**
     * Null means no bound, and only non-negative values survive parceling.
     */
    public Integer minValue;
    public Integer maxValue;
    public List<Criterion> criteria;
}
