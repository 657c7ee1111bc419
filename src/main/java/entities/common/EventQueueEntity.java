/*
 * Keeps a per-key queue of pending events and a set of already delivered events as one persisted
 * record, updated through asynchronous read-modify-write chains on Akka futures. addEvent and
 * addEventList fetch the record, build a fresh entity with the new events and the fetched version,
 * and hand it to store. nextEvents moves the oldest events into history the same way. store writes
 * directly while both collections are under their limits, and otherwise archiveEntity writes a
 * side record under a suffixed key and then a trimmed main record. Each public call times itself
 * with a JAMon monitor, which is stopped on success or failure.
 */
package entities.common;

import akka.dispatch.Futures;
import akka.dispatch.Mapper;
import akka.dispatch.OnComplete;

import com.basho.riak.client.convert.RiakKey;
import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.jamonapi.Monitor;
import com.jamonapi.MonitorFactory;

import db.DatabaseManager;
import db.dynamodb.DynamoEntity;
import db.dynamodb.DynamoEntityInterface;
import db.riak.RiakEntity;

import identity.Token;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.concurrent.Callable;

import scala.concurrent.Future;

/**
 * Siblings are allowed for concurrent writes to one key, and EventQueueEntityConflictResolver is
 * written to merge EventQueueEntity siblings.
 */
@DynamoEntity(tableName = "event.queue", allowSiblings = true)
@RiakEntity(bucketName = "event.queue", allowSiblings = true)
public class EventQueueEntity implements DynamoEntityInterface{
	/**
	 * These limits are mutable statics shared by all callers. store archives once history or queue
	 * reaches its limit, and archiving moves PERIOD events only when the queue is at or above
	 * MAX_QUEUEU_SIZE.
	 */
	public static int MAX_HISTORY_SIZE    = 10000;
	public static int MAX_QUEUEU_SIZE     = 10000;
	public static int PERIOD              = 5000;
	/**
	 * Joins the main key and the archive index, so "u1" and 3 give "u1.3".
	 */
	public static final String SEPARATOR = ".";
	
	@JsonProperty @RiakKey final private String eventQueueId;
	@JsonProperty final private PriorityQueue<EventVO> queue;
	@JsonProperty final private Set<EventVO> history;
	/**
	 * Index of the latest archive record written for this key, which is 0 until the first archive.
	 */
	@JsonProperty final private int previousArchivedEventQueueIdx;
	/**
	 * Copied from the fetched entity onto every rebuilt main entity, and nothing here increments
	 * it.
	 */
	@JsonProperty private long version = 0;

	@JsonIgnore
	public String getID() {
		return eventQueueId;
	}

	@JsonIgnore
	public long getVersion() {
		return version;
	}

	@JsonIgnore
	public void setVersion(long version) {
		this.version = version;
	}

	@JsonIgnore
	public String getRangeKeyValue() {
		return null;
	}

	@JsonCreator
	public EventQueueEntity(@JsonProperty("eventQueueId") String eventQueueId,
							@JsonProperty("queue") PriorityQueue<EventVO> queue,
							@JsonProperty("history") Set<EventVO> historySet,
							@JsonProperty("previousArchivedEventQueueIdx") int previousArchivedEventQueueIdx) {
		// Both collections are rebuilt from the arguments so the entity never shares them with the
		// caller, and null or empty input gives empty collections. The queue orders events by
		// EventVO.compareTo, oldest timestamp first.
		this.eventQueueId = eventQueueId;
		this.queue = new PriorityQueue<EventVO>();
		if(queue != null && !queue.isEmpty()) {
			this.queue.addAll(queue);
		}
		this.history = new HashSet<EventVO>();
		if(historySet != null && !historySet.isEmpty()) {
			this.history.addAll(historySet);
		}
		this.previousArchivedEventQueueIdx = previousArchivedEventQueueIdx;

	}

	@JsonIgnore
	public String getEventQueueId() {
		return eventQueueId;
	}

	//suppose to return copy of storage
	@JsonIgnore
	public PriorityQueue<EventVO> getQueue() {
		// A new queue is built on each call, so polling the result leaves this entity unchanged,
		// and nextEvents and archiveEntity rely on that.
		return new PriorityQueue<EventVO>(queue);
	}

	//suppose to return copy of storage
	@JsonIgnore
	public Set<EventVO> getHistory() {
		return new HashSet<EventVO>(history);
	}

	@JsonIgnore
	public int getPreviousArchivedEventQueueIdx() {
		return previousArchivedEventQueueIdx;
	}


	/**
	 * Appends one event to the queue for level3dnaId. If no record exists yet, it creates one with
	 * an empty history and index 0. The result is the entity returned by store, which after
	 * archiving is the trimmed main entity.
	 */
	public static Future<EventQueueEntity> addEvent(final String level3dnaId, final EventVO event, final Token token) {
		final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.addEvent");
		Future<EventQueueEntity> fetchEventQueueFuture = DatabaseManager.fetchEntityById(level3dnaId, EventQueueEntity.class, token);
		Future<EventQueueEntity> result = fetchEventQueueFuture.flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
			@Override
			public Future<EventQueueEntity> apply(EventQueueEntity fetchedEntity) {
				EventQueueEntity newEntity = null;
				if (fetchedEntity == null) {
					PriorityQueue<EventVO> newQueue = new PriorityQueue<EventVO>();
					newQueue.add(event);
					newEntity = new EventQueueEntity(level3dnaId,
							newQueue,
							null,
							0);
				} else {
					PriorityQueue<EventVO> newQueue = fetchedEntity.getQueue();
					newQueue.add(event);
					newEntity = new EventQueueEntity(level3dnaId,
							newQueue,
							fetchedEntity.history,
							fetchedEntity.previousArchivedEventQueueIdx);
					// The rebuilt entity keeps the fetched version, while a new record keeps the
					// default 0.
					newEntity.setVersion(fetchedEntity.getVersion());
				}

				// Running store inside flatMap means the returned future completes only after the
				// write.
				return store(newEntity, token);
			}
		}, DatabaseManager.getExecutionContext()).andThen(new OnComplete<EventQueueEntity>() {
			@Override
			public void onComplete(Throwable throwable, EventQueueEntity eventQueueEntity) throws Throwable {
				monitor.stop();
			}
		}, DatabaseManager.getExecutionContext());
		return result;
	}

	/**
	 * Follows the same flow as addEvent but appends every element of eventList. An empty list
	 * still rewrites an existing record, and for a missing key it creates one with an empty queue.
	 */
	public static Future<EventQueueEntity> addEventList(final String level3dnaId, final List<EventVO> eventList, final Token token) {
		final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.addEventList");
		Future<EventQueueEntity> fetchEventQueueFuture = DatabaseManager.fetchEntityById(level3dnaId, EventQueueEntity.class, token);
		Future<EventQueueEntity> result = fetchEventQueueFuture.flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
			@Override
			public Future<EventQueueEntity> apply(EventQueueEntity fetchedEntity) {
				EventQueueEntity newEntity = null;
				if (fetchedEntity == null) {
					PriorityQueue<EventVO> newQueue = new PriorityQueue<EventVO>();
					newQueue.addAll(eventList);
					newEntity = new EventQueueEntity(level3dnaId,
							newQueue,
							null,
							0);
				} else {
					PriorityQueue<EventVO> newQueue = fetchedEntity.getQueue();
					newQueue.addAll(eventList);
					newEntity = new EventQueueEntity(level3dnaId,
							newQueue,
							fetchedEntity.history,
							fetchedEntity.previousArchivedEventQueueIdx);

					newEntity.setVersion(fetchedEntity.getVersion());

				}

				return store(newEntity, token);
			}
		}, DatabaseManager.getExecutionContext()).andThen(new OnComplete<EventQueueEntity>() {
			@Override
			public void onComplete(Throwable throwable, EventQueueEntity eventQueueEntity) throws Throwable {
				monitor.stop();
			}
		}, DatabaseManager.getExecutionContext());
		
		return result;
	}

	/**
	 * Takes up to amount of the oldest events, moves them into history, persists the record and
	 * returns them. For example, with 3 events queued and amount 5, the loop stops after 3 polls
	 * and returns all 3. A missing record gives an empty list with no write, and amount <= 0
	 * throws on the calling thread before any fetch.
	 */
	public static Future<List<EventVO>> nextEvents(final String level3dnaId, final int amount, final Token token) {

		if (amount <= 0) {
			throw new IllegalArgumentException("amount should be > 0");
		}

		final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.nextEvents");
		Future<EventQueueEntity> fetchEventQueueFuture = DatabaseManager.fetchEntityById(level3dnaId, EventQueueEntity.class, token);
		return fetchEventQueueFuture.flatMap(new Mapper<EventQueueEntity, Future<List<EventVO>>>() {
			@Override
			public Future<List<EventVO>> apply(EventQueueEntity fetchedEntity) {
				final List<EventVO> result = new ArrayList<EventVO>();
				if (fetchedEntity == null) {
					return Futures.successful(result);
				}
				PriorityQueue<EventVO> queue = fetchedEntity.getQueue();
				for (int i = 0; i < amount; i++) {

					EventVO event = queue.poll();
					if (event == null) {
						break;
					}
					result.add(event);
				}

				// History is a set matched by eventId, so an event already in history does not
				// grow it.
				Set<EventVO> newHistory = fetchedEntity.getHistory();
				newHistory.addAll(result);

				final EventQueueEntity newEntity = new EventQueueEntity(fetchedEntity.eventQueueId, queue, newHistory, fetchedEntity.previousArchivedEventQueueIdx);

				newEntity.setVersion(fetchedEntity.getVersion());

				// The caller gets the polled list only after store finishes, including any
				// archiving.
				return store(newEntity, token).flatMap(new Mapper<EventQueueEntity, Future<List<EventVO>>>() {
					@Override
					public Future<List<EventVO>> apply(EventQueueEntity parameter) {
						return Futures.successful(result);
					}
				}, DatabaseManager.getExecutionContext());
			}
		}, DatabaseManager.getExecutionContext()).andThen(new OnComplete<List<EventVO>>() {
			@Override
			public void onComplete(Throwable throwable, List<EventVO> eventVOs) throws Throwable {
				monitor.stop();
			}
		}, DatabaseManager.getExecutionContext());

	}

	/**
	 * Writes the entity directly and completes with that same instance while history and queue are
	 * both strictly below their limits, so 10000 items in either one triggers archiving. Otherwise
	 * it delegates to archiveEntity and completes with the trimmed main entity.
	 */
	private static Future<EventQueueEntity> store(final EventQueueEntity source, final Token token) {

		if (source.history.size() < MAX_HISTORY_SIZE && source.queue.size() < MAX_QUEUEU_SIZE) {

			return DatabaseManager.storeEntity(source, token).flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
				@Override
				public Future<EventQueueEntity> apply(Void parameter) {
					return Futures.successful(source);
				}
			}, DatabaseManager.getExecutionContext());

		} else {

			return archiveEntity(source, token);
		}
	}

	/**
	 * Performs two writes in order. First it writes an archive record under eventQueueId +
	 * SEPARATOR + (index + 1), holding a copy of the full history and, when the queue is at or
	 * above MAX_QUEUEU_SIZE, its PERIOD oldest events. Then it writes the main record with those
	 * events removed, an empty history, the index raised by one and the source version. For
	 * example, with key "u1", index 2 and 10000 queued, "u1.3" gets the 5000 oldest events and
	 * "u1" keeps 5000 with index 3.
	 */
	private static Future<EventQueueEntity> archiveEntity(final EventQueueEntity source, final Token token) {

		final Monitor monitor = MonitorFactory.start("DATA: EventQueueEntity.archiveEntity");
		Future<Void> archivedEntityAndStoreFuture = Futures.future(new Callable<EventQueueEntity>() {
			@Override
			public EventQueueEntity call() throws Exception {
				int newIndex = source.previousArchivedEventQueueIdx + 1;
				String newKey = source.eventQueueId + SEPARATOR + newIndex;

				PriorityQueue<EventVO> newQueue = new PriorityQueue<EventVO>();
				// transfer PERIOD first queue elements - rest remain
				PriorityQueue<EventVO> sourceQueue = source.getQueue();
				// When only history reached its limit, this branch is skipped, so the archive
				// record gets an empty queue and the main queue stays whole.
				if (sourceQueue.size() >= MAX_QUEUEU_SIZE) {
					for (int i = 0; i < PERIOD; i++) {
						newQueue.add(sourceQueue.poll());
					}
				}

				Set<EventVO> newHistory = new HashSet<EventVO>(source.history);

				// The archive record keeps the source's old index and the default version 0.
				EventQueueEntity newEntity = new EventQueueEntity(newKey, newQueue, newHistory, source.previousArchivedEventQueueIdx);

				return newEntity;
			}
		}, DatabaseManager.getExecutionContext()).flatMap(new Mapper<EventQueueEntity, Future<Void>>() {
			@Override
			public Future<Void> apply(EventQueueEntity createdArchivedEntity) {
				return DatabaseManager.storeEntity(createdArchivedEntity, token);
			}
		}, DatabaseManager.getExecutionContext());

		// The main record is built and written only after the archive write succeeds.
		Future<EventQueueEntity> newEntityFuture = archivedEntityAndStoreFuture.flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
			@Override
			public Future<EventQueueEntity> apply(Void parameter) {
				return Futures.future(new Callable<EventQueueEntity>() {
					@Override
					public EventQueueEntity call() throws Exception {
						String newKey = source.eventQueueId;
						int newPreviousArchivedEventQueueIdx = source.previousArchivedEventQueueIdx + 1;
						PriorityQueue<EventVO> newQueue = source.getQueue();
						// Uses the same condition and PERIOD as the archive step and polls its own
						// ordered copy of the same source queue, so exactly the events written to
						// the archive are dropped here.
						if (newQueue.size() >= MAX_QUEUEU_SIZE) {
							for (int i = 0; i < PERIOD; i++) {
								newQueue.poll();
							}
						}

						// History is cleared because its contents now live in the archive record.
						Set<EventVO> newHistory = new HashSet<EventVO>();

						EventQueueEntity eventQueueEntity = new EventQueueEntity(newKey, newQueue, newHistory, newPreviousArchivedEventQueueIdx);
						eventQueueEntity.setVersion(source.getVersion());

						return eventQueueEntity;

					}
				}, DatabaseManager.getExecutionContext()).flatMap(new Mapper<EventQueueEntity, Future<EventQueueEntity>>() {
					@Override
					public Future<EventQueueEntity> apply(final EventQueueEntity newEntity) {
						return DatabaseManager.storeEntity(newEntity, token).flatMap(new Mapper<Void, Future<EventQueueEntity>>() {
							@Override
							public Future<EventQueueEntity> apply(Void parameter) {
								return Futures.successful(newEntity);
							}
						}, DatabaseManager.getExecutionContext());

					}
				}, DatabaseManager.getExecutionContext());
			}
		}, DatabaseManager.getExecutionContext());

		return newEntityFuture.andThen(new OnComplete<EventQueueEntity>() {
			@Override
			public void onComplete(Throwable throwable, EventQueueEntity eventQueueEntity) throws Throwable {
				monitor.stop();
			}
		}, DatabaseManager.getExecutionContext());


	}

}
