/*
 * Adds two optional table settings, a bloom filter type and a block size, to the base
 * TableOptions. Each setting is wrapped in an OptionalValue, so "never set" can be told apart from
 * a stored value. The setters store the values and hasSet* reports whether one exists.
 * jsonizeFields adds whichever values were set after the parent's fields, keeping the comma
 * handling the parent chain started.
 */
package com.alicloud.openservices.tablestore.model.internal;

import com.alicloud.openservices.tablestore.core.utils.OptionalValue;
import com.alicloud.openservices.tablestore.core.utils.Preconditions;
import com.alicloud.openservices.tablestore.model.TableOptions;

public class TableOptionsEx extends TableOptions {
    
    /**
     * Both settings start unset, and their getters throw IllegalStateException until a setter or a
     * constructor stores a value, so callers check hasSetBloomFilterType or hasSetBlockSize first.
     */
    private OptionalValue<BloomFilterType> bloomFilterType = new OptionalValue<BloomFilterType>("BloomFilterType");
    private OptionalValue<Integer> blockSize = new OptionalValue<Integer>("BlockSize");
    
    public TableOptionsEx() {
        super();
    }
    
    public TableOptionsEx(int timeToLive) {
        super();
        setTimeToLive(timeToLive);
    }
    
    public TableOptionsEx(int timeToLive, int maxVersions) {
        super();
        setTimeToLive(timeToLive);
        setMaxVersions(maxVersions);
    }
    
    public TableOptionsEx(int timeToLive, int maxVersions, BloomFilterType bloomFilterType) {
        super();
        setTimeToLive(timeToLive);
        setMaxVersions(maxVersions);
        setBloomFilterType(bloomFilterType);
    }
    
    /**
     * Each longer constructor repeats the shorter one's setters and adds one more; blockSize goes
     * through setBlockSize, so zero or a negative value fails here as well.
     */
    public TableOptionsEx(int timeToLive, int maxVersions, BloomFilterType bloomFilterType, int blockSize) {
        super();
        setTimeToLive(timeToLive);
        setMaxVersions(maxVersions);
        setBloomFilterType(bloomFilterType);
        setBlockSize(blockSize);
    }
    
    public BloomFilterType getBloomFilterType() {
        if (!this.bloomFilterType.isValueSet()) {
            throw new IllegalStateException("The value of BloomFilterType is not set.");
        }
        return this.bloomFilterType.getValue();
    }

    public void setBloomFilterType(BloomFilterType bloomFilterType) {
        this.bloomFilterType.setValue(bloomFilterType);
    }

    /**
     * 检测 BloomFilterType 属性是否设置了值
     *
     * @return 如果已经设置了值，则返回 true，否则返回 false
     */
    public boolean hasSetBloomFilterType() {
        return this.bloomFilterType.isValueSet();
    }
    
    public int getBlockSize() {
        if (!this.blockSize.isValueSet()) {
            throw new IllegalStateException("The value of BlockSize is not set.");
        }
        return this.blockSize.getValue();
    }

    public void setBlockSize(int blockSize) {
        // The check runs before the store, so a rejected value leaves any earlier block size
        // unchanged.
        Preconditions.checkArgument(blockSize > 0, "BlockSize must be greater than 0.");
        this.blockSize.setValue(blockSize);
    }

    /**
     * 检测 BlockSize 属性是否设置了值
     *
     * @return 如果已经设置了值，则返回 true，否则返回 false
     */
    public boolean hasSetBlockSize() {
        return this.blockSize.isValueSet();
    }

    @Override
    public String toString() {
        return super.toString() + ", " + bloomFilterType + ", " + blockSize;
    }

    @Override
    protected boolean jsonizeFields(StringBuilder builder, boolean prependComma) {
        // The flag is true while no field has been written, meaning the next field needs no
        // leading comma, and it is cleared once a field is written. For example, if the parent
        // wrote nothing and returns true, BloomFilterType is written bare and BlockSize then gets
        // ", " before it.
        boolean requirePrependComma = super.jsonizeFields(builder, prependComma);
        if (this.bloomFilterType.isValueSet()) {
            if (requirePrependComma) {
                requirePrependComma = false;
            } else {
                builder.append(", ");
            }
            builder.append("\"BloomFilterType\": \"").append(this.bloomFilterType.getValue()).append("\"");
        }
        if (this.blockSize.isValueSet()) {
            if (requirePrependComma) {
                requirePrependComma = false;
            } else {
                builder.append(", ");
            }
            // BlockSize is written as a bare JSON number, while BloomFilterType is quoted as a
            // string.
            builder.append("\"BlockSize\": ").append(this.blockSize.getValue());
        }
        return requirePrependComma;
    }
}
