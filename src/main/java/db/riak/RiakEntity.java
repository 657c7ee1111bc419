/*
 * Runtime-visible annotation that Riak reads to name an entity's bucket and set its sibling,
 * last-write-wins and N/W/R quorum properties, defaulting to N=3, W=2, R=2.
 */
package db.riak;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface RiakEntity {

    public String bucketName();

    public boolean allowSiblings() default  false;

    public boolean lastWriteWins() default false;

    public int N() default 3;
    public int W() default 2;
    public int R() default 2;

}
