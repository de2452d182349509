// Stand-in for the tracker server's ActiveObjects service: hands each call on to net.java.ao's EntityManager.
package standin.host;

import com.atlassian.activeobjects.external.ActiveObjects;

import java.sql.SQLException;

import net.java.ao.EntityManager;
import net.java.ao.RawEntity;

public class HostActiveObjects implements ActiveObjects {
	private final EntityManager em;

	public HostActiveObjects(EntityManager em) {
		this.em = em;
	}

	public EntityManager getEntityManager() {
		return em;
	}

	/**
	 * Each SQLException from the EntityManager comes out as an IllegalStateException in this stub,
	 * while the ActiveObjects service wraps it in an exception type of its own.
	 */
	public <T extends RawEntity<K>, K> T create(Class<T> type) {
		try {
			return em.create(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T get(Class<T> type, K key) {
		try {
			return em.get(type, key);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type) {
		try {
			return em.find(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <T extends RawEntity<K>, K> T[] find(Class<T> type, String criteria, Object... parameters) {
		try {
			return em.find(type, criteria, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <K> int count(Class<? extends RawEntity<K>> type) {
		try {
			return em.count(type);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public <K> int count(Class<? extends RawEntity<K>> type, String criteria, Object... parameters) {
		try {
			return em.count(type, criteria, parameters);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void delete(RawEntity<?>... entities) {
		try {
			em.delete(entities);
		} catch (SQLException e) {
			throw new IllegalStateException(e);
		}
	}

	public void flushAll() {
		em.flushAll();
	}
}
