/*
 * Entity contract exposing id, version and range key value.
 */
package db.dynamodb;

public interface DynamoEntityInterface {
    public String getID();

    public long getVersion();

    public void setVersion(long version);

    public String getRangeKeyValue();
}
