/*
 * Describes one event with a Russian and an English title and description plus two picture URLs,
 * and gives each instance its own identity. The constructor stamps the current time in
 * milliseconds and a random UUID. Equality and hashing use only that UUID, while ordering uses
 * only the timestamp, which places events oldest first in EventQueueEntity queues.
 */
package entities.common;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.UUID;

import org.joda.time.DateTime;

public class EventVO implements Comparable<EventVO> {

	@JsonProperty private final String title_ru;
	@JsonProperty private final String description_ru;
	@JsonProperty private final String title_en;
	@JsonProperty private final String description_en;
	@JsonProperty private final String pictureUrl;
	@JsonProperty private final String pictureUrlRetina;
	@JsonProperty private final long timeStamp;
	@JsonProperty private final String eventId;

	@JsonCreator
	public EventVO (@JsonProperty("title_ru") String title_ru,
					@JsonProperty("description_ru") String description_ru,
					@JsonProperty("title_en") String title_en,
					@JsonProperty("description_en") String description_en,
					@JsonProperty("pictureUrl") String pictureUrl,
					@JsonProperty("pictureUrlRetina") String pictureUrlRetina) {

		this.title_ru = title_ru;
		this.description_ru = description_ru;
		this.title_en = title_en;
		this.description_en = description_en;
		this.pictureUrl = pictureUrl;
		this.pictureUrlRetina = pictureUrlRetina;
		// Each call makes a new time and id, so two events built from the same texts are distinct
		// and unequal.
		this.timeStamp = DateTime.now().getMillis();
		this.eventId = UUID.randomUUID().toString();
	}

	@JsonIgnore
	public String getTitle_ru() {
		return title_ru;
	}

	@JsonIgnore
	public String getDescription_ru() {
		return description_ru;
	}

	@JsonIgnore
	public String getTitle_en() {
		return title_en;
	}

	@JsonIgnore
	public String getDescription_en() {
		return description_en;
	}

	@JsonIgnore
	public String getPictureUrl() {
		return pictureUrl;
	}

	@JsonIgnore
	public long getTimeStamp() {
		return timeStamp;
	}

	@JsonIgnore
	public String getEventId() {
		return eventId;
	}

	@JsonIgnore
	public String getPictureUrlRetina() {
		return pictureUrlRetina;
	}

	@Override
	@JsonIgnore
	public boolean equals(Object o) {
		if (this == o) return true;
		if (o == null || getClass() != o.getClass()) return false;
		EventVO eventVO = (EventVO) o;
		if (!eventId.equals(eventVO.eventId)) return false;
		return true;
	}

	@Override
	@JsonIgnore
	public int hashCode() {
		return eventId.hashCode();
	}

	@JsonIgnore
	@Override
	public int compareTo(EventVO o) {
		if (timeStamp == o.timeStamp) {
			return 0;
		} else if (timeStamp > o.timeStamp) {
			return 1;
		} else {
			return -1;
		}
	}

	@Override
	@JsonIgnore
	public String toString() {
		// Lists every field in declaration order, including both URLs, the timestamp and the id.
		return new StringBuilder()
				.append("EventVO{")
				.append("title_ru='").append(title_ru).append('\'')
				.append(", description_ru='").append(description_ru).append('\'')
				.append(", title_en='").append(title_en).append('\'')
				.append(", description_en='").append(description_en).append('\'')
				.append(", pictureUrl='").append(pictureUrl).append('\'')
				.append(", pictureUrlRetina='").append(pictureUrlRetina).append('\'')
				.append(", timeStamp=").append(timeStamp)
				.append(", eventId='").append(eventId).append('\'')
				.append('}').toString();
	}
}
