/*
 * Merges concurrent sibling versions of an EventQueueEntity into one. Queues and histories are
 * unioned with duplicates removed by eventId, and the version is the largest among the siblings. A
 * single sibling is returned as is, and an empty collection gives null.
 */
package entities.common;

import com.basho.riak.client.cap.ConflictResolver;

import java.util.Collection;
import java.util.HashSet;
import java.util.PriorityQueue;
import java.util.Set;

public class EventQueueEntityConflictResolver implements ConflictResolver<EventQueueEntity> {
	
	@Override
	public EventQueueEntity resolve(Collection<EventQueueEntity> siblings) {
		if(siblings.size() > 1){
			String eventQueueId = null;
			PriorityQueue<EventVO> queue = new PriorityQueue<EventVO>();
			// Collecting into a set first drops events found in several sibling queues, since a
			// PriorityQueue keeps duplicates.
			Set<EventVO> queueSet = new HashSet<EventVO>();
			Set<EventVO> history = new HashSet<EventVO>();
			int previousArchivedEventQueueIdx = 0;
			long maxVersion = 0;
			for (EventQueueEntity eachEventQueue : siblings) {
				// Id and archive index come from whichever sibling is iterated last and are not
				// compared.
				eventQueueId = eachEventQueue.getEventQueueId();
				previousArchivedEventQueueIdx = eachEventQueue.getPreviousArchivedEventQueueIdx();
				queueSet.addAll(eachEventQueue.getQueue());
				history.addAll(eachEventQueue.getHistory());
				if(eachEventQueue.getVersion() > maxVersion){
					maxVersion = eachEventQueue.getVersion();
				}
			}

			queue.addAll(queueSet);

			EventQueueEntity newEntity = new EventQueueEntity(
					eventQueueId,
					queue,
					history,
					previousArchivedEventQueueIdx);

			newEntity.setVersion(maxVersion);

			return newEntity;

		} else if(siblings.size() == 1){
			return siblings.iterator().next();
		}
		
		return null;
	}
}
