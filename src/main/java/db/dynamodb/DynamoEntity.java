/*
 * Marks an entity class with its table name, optional range key, sibling table and read and write
 * capacities, read by Dynamo at runtime.
 */
package db.dynamodb;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE})
public @interface DynamoEntity {
    String tableName();
    String rangeKeyName() default Dynamo.WITHOUT_RANGE_KEY;
    boolean allowSiblings() default false;
    long readCap() default 5;
    long writCap() default 5;
}
