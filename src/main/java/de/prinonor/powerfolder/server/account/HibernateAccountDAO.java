/*
 * Persists and queries user accounts through Hibernate sessions, mixing Criteria queries, native
 * SQL on the Account and Account_* collection tables, and raw JDBC updates of single columns.
 * Every write follows one pattern: open a session, take the per-account lock, save, commit, then
 * log any validTill change and notify listeners; a failure rolls the session back. Reads usually
 * force lazy collections to load while the session is open and then call convertCollections on the
 * result. Two short-lived caches, one by OID and one by folder, sit in front of the database and
 * are invalidated on writes. Listener events are either delivered at once or, when a scheduler is
 * given, merged per account and flushed after a short delay.
 */
package de.prinonor.powerfolder.server.account;

import de.prinonor.powerfolder.Member;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.disk.dao.FolderInfoDAO;
import de.prinonor.powerfolder.domain.FileLink;
import de.prinonor.powerfolder.domain.StoragePath;
import de.prinonor.powerfolder.event.ListenerSupportFactory;
import de.prinonor.powerfolder.light.AccountInfo;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.MemberInfo;
import de.prinonor.powerfolder.light.ServerInfo;
import de.prinonor.powerfolder.message.Invitation;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.FolderPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.Organization;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.security.OrganizationCreatePermission;
import de.prinonor.powerfolder.security.Permission;
import de.prinonor.powerfolder.server.accounts.AccountTask;
import de.prinonor.powerfolder.server.db.DAOProvider;
import de.prinonor.powerfolder.server.db.FileLinkDAO;
import de.prinonor.powerfolder.server.db.InvitationDAO;
import de.prinonor.powerfolder.server.db.MemberInfoDAO;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.db.dao.HibernateDAO;
import de.prinonor.powerfolder.server.federation.AccountPermission;
import de.prinonor.powerfolder.server.invitation.ServiceRegistry;
import de.prinonor.powerfolder.server.invitation.limit.DomainMembershipException;
import de.prinonor.powerfolder.server.invitation.limit.MaxUsersReachedException;
import de.prinonor.powerfolder.server.invitation.limit.OrganizationMaxUsersException;
import de.prinonor.powerfolder.server.invitation.limit.StorageLimitException;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.pro.loader.LicenseLimits;
import de.prinonor.powerfolder.util.Format;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.Profiling;
import de.prinonor.powerfolder.util.ProfilingEntry;
import de.prinonor.powerfolder.util.Reject;
import de.prinonor.powerfolder.util.SimpleCache;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.Util;
import de.prinonor.powerfolder.util.Waiter;
import de.prinonor.powerfolder.server.account.auth.LdapLoginSource;
import de.prinonor.powerfolder.server.account.auth.SamlLoginSource;

import java.sql.PreparedStatement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.UnaryOperator;
import java.util.logging.Logger;
import java.util.stream.Collectors;

import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Expression;
import javax.persistence.criteria.Join;
import javax.persistence.criteria.Order;
import javax.persistence.criteria.Path;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.hibernate.CacheMode;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.hibernate.query.Query;
import org.hibernate.type.LongType;
import org.hibernate.type.StringType;

/**
 * Hibernate based {@link AccountDAO}.
 */
public class HibernateAccountDAO extends HibernateDAO<Account>
	implements AccountDAO
{
	/**
	 * Listener events are delayed, to cluster them
	 */
	public static long LISTENER_DELAY_MILLIS = 610;

	/**
	 * Number of accounts written per transaction by store(Account...). For example, 600 accounts go
	 * out as slices of 250, 250 and 100, each committed on its own, so a failure rolls back only
	 * the slice it occurs in and earlier slices stay committed.
	 */
	private static final int BATCH_SIZE = 250;
	private static final String DISABLED_EXPIRATION_PROPERTY = "osSubscription.disabledExpirationDate";
	private static final String DISABLED_USAGE_PROPERTY = "osSubscription.disabledUsageDate";
	/**
	 * These operators turn an already prepared search term into a LIKE pattern for the ranking in
	 * findByFilter: a term t stays t for an exact match, becomes t% for a prefix match, or becomes
	 * %t% for a substring match.
	 */
	private static final UnaryOperator<String> IDENTITY_PATTERN = s -> s;
	private static final UnaryOperator<String> STARTS_WITH_PATTERN = s -> s + "%";
	private static final UnaryOperator<String> CONTAINS_PATTERN = s -> "%" + s + "%";
	/**
	 * Account property that is searched besides the names only when nameMatches is called with
	 * withTitle set, which buildFilterPredicates does for multi-word queries.
	 */
	private static final String TITLE_PROPERTY = "title";
	
	/**
	 * Lookup by OID
	 */
	private final SimpleCache<String, Account> oidCache = new SimpleCache<>(
		5, TimeUnit.SECONDS);

	/**
	 * Lookup by folder info
	 */
	private final SimpleCache<FolderInfo, Account> folderOwnerCache = new SimpleCache<>(
		1, TimeUnit.MINUTES);

	/**
	 * Locks per account, held while the account is written
	 */
	private final Map<Account, ReentrantLock> accountLocks;

	/**
	 * Protects the accounts maintained for the listeners
	 */
	private final ReentrantLock listenerLock = new ReentrantLock();

	/**
	 * Flag if a listener flush has been scheduled.
	 */
	private final AtomicBoolean flushScheduled = new AtomicBoolean(false);

	/**
	 * Listener support for {@link AccountListener}.
	 */
	private AccountListener listenerSupport;

	/**
	 * The pending stored accounts.
	 */
	private final Map<String, Account> pendingStored;

	/**
	 * The pending deleted accounts.
	 */
	private final Map<String, Account> pendingDeleted;

	/**
	 * The pending logged in accounts.
	 */
	private final Map<String, Account> pendingLoggedIn;

	/**
	 * Scheduler to flush events. Can be <code>null</code> to disable delayed
	 * flush.
	 */
	private final ScheduledExecutorService scheduler;

	private final Logger log = Logger.getLogger(getClass().getName());

	/**
	 * Without a scheduler, every listener event is delivered synchronously on the calling thread
	 * right after the write commits.
	 */
	public HibernateAccountDAO(DAOProvider daoProvider) {
		this(daoProvider, null);
	}

	/**
	 * Passing a scheduler switches listener delivery to the delayed, merged mode of
	 * scheduleListenerFlush. The pending maps and the lock map are concurrent because writers on
	 * many threads fill them while the scheduler thread drains them.
	 */
	public HibernateAccountDAO(DAOProvider daoProvider, ScheduledExecutorService scheduler) {
		super(daoProvider);
		listenerSupport = ListenerSupportFactory.createListenerSupport(AccountListener.class);
		this.scheduler = scheduler;
		accountLocks = Util.createConcurrentHashMap();
		pendingStored = Util.createConcurrentHashMap();
		pendingDeleted = Util.createConcurrentHashMap();
		pendingLoggedIn = Util.createConcurrentHashMap();
	}

	/**
	 * Folds each source account into the target. Received and sent invitations are moved or
	 * dropped, file links are re-credited, and the source's data is merged via mergeAccounts; at
	 * the end the target is saved and every source is deleted. An invitation is dropped when it
	 * would be redundant, meaning the target already holds, or has been invited to, a folder
	 * permission that implies or equals the offered one. A null source array only saves the
	 * target, and any runtime failure rolls back and is rethrown.
	 */
	@Override
	public void mergeInto(Account targetAccount, Account ... sourceAccounts) {
		ProfilingEntry profilingEntry = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			if ( sourceAccounts != null) {
				InvitationDAO invitationDAO = dProvider.getInvitationDAO();
				FileLinkDAO fileLinkDAO = dProvider.getFileLinkDAO();
				// Maps folder id to a folder permission of the target. The map grows with each
				// source's permissions below, so later sources and the final cleanup also see
				// permissions the target is about to inherit. There is one entry per folder id,
				// and a later permission on the same folder replaces the earlier one.
				HashMap<String, FolderPermission> folderPermissionHashMap = new HashMap<>();
				for (Permission permission : targetAccount.getPermissions()) {
					if (permission instanceof FolderPermission){
						folderPermissionHashMap.put(((FolderPermission) permission).getFolder().getId(), ((FolderPermission)permission));
						log.fine(targetAccount + " has FolderPermission " + permission);
					}
				}
				// Maps folder id to the invitation the target currently holds for that folder. It
				// is used to decide which of two invitations for the same folder survives.
				HashMap<String, Invitation> invitationHashMap = new HashMap<>();
				for (Invitation invitation: invitationDAO.findByRecipient(targetAccount)){
					invitationHashMap.put(invitation.folder.id,invitation);
					log.fine(targetAccount + " received Invitation " + invitationHashMap);
				}

				for (Account sourceAccount : sourceAccounts) {
					for (Invitation invitation : invitationDAO.findByRecipient(sourceAccount)) {
						// After the merge, an invitation the target sent to the source would be
						// addressed to its own sender, so it is deleted.
						if (invitation.getSender().equals(targetAccount.getUsername())) {
							invitationDAO.delete(invitation);
							log.fine("Account " + targetAccount + " is sender deleting invitation " + invitationHashMap);
							continue;
						}

						// Example: the target holds permission P on folder F and the source was
						// invited to F with Q. When P implies or equals Q the invitation adds
						// nothing and is deleted.
						FolderPermission folderPermission = folderPermissionHashMap.get(invitation.folder.id);
						if (folderPermission != null && (folderPermission.implies(invitation.getPermission()) ||
								folderPermission.equals(invitation.getPermission())) ){
							invitationDAO.delete(invitation);
							log.fine("Permission "+invitation.getPermission() + "is already existing deleting  "+invitation);
							continue;
						}

						// When the target already has a different invitation for the same folder,
						// the stronger one wins. If the existing invitation implies or equals this
						// one, nothing is stored. Otherwise the weaker existing invitation is
						// deleted before the copy is stored.
						Invitation targetInvitation = invitationHashMap.get(invitation.folder.id);
						if (targetInvitation != null && !targetInvitation.getOID().equals(invitation.getOID())) {
							if (targetInvitation.getPermission().implies(invitation.getPermission()) ||
									targetInvitation.getPermission().equals(invitation.getPermission()) ) {
								continue;
							}
							invitationDAO.delete(targetInvitation);
							log.fine("Invitation "+ invitation +" has higher permission deleting existing Invitation " + targetInvitation);
						}

						// A copy, not the original, is redirected to the target. The source's
						// original row is not changed here.
						Invitation searchInvite = new Invitation(invitation);
						searchInvite.setRecipient(targetAccount.getUsername());
						invitationDAO.store(searchInvite);
						log.fine("Invitation"+ searchInvite + "stored With " +targetAccount+" as recipient" );

						// Records the folder as covered, so a second source invitation for the
						// same folder is compared against this one.
						invitationHashMap.put(invitation.folder.id, searchInvite);
					}

					// Handles invitations the source sent. Those addressed to the target are
					// dropped, since the target would become both sender and recipient; the rest
					// are copied with the target as sender.
					for (Invitation invitation : invitationDAO.findBySender(sourceAccount)) {
						log.fine(sourceAccount + "has sent some invitation");
						if (invitation.getRecipient().equals(targetAccount.getUsername())) {
							invitationDAO.delete(invitation);
							log.fine("deleting "+ invitation + "because receiver is " + targetAccount);
							continue;
						}

						Invitation invite = new Invitation(invitation);
						invite.setSender(targetAccount.getUsername());
						invitationDAO.store(invite);
						log.fine(invitation + " moved sender to " + targetAccount);
					}

					// Each file link created by the source gets the target as creator and is
					// stored individually.
					for (FileLink fileLink: fileLinkDAO.findByAccount(sourceAccount)){
						fileLink.setCreator(targetAccount.createInfo());
						fileLinkDAO.store(fileLink);
						log.fine("FileLInk "+ fileLink+" Creator changed to " + targetAccount);
					}

					// Adds the source's folder permissions to the map before mergeAccounts runs,
					// so the cleanup after the loop treats them as the target's own.
					for (Permission permission : sourceAccount.getPermissions()) {
						if (permission instanceof FolderPermission){
							folderPermissionHashMap.put(((FolderPermission) permission).getFolder().getId(), ((FolderPermission)permission));
						}
					}
					log.fine("starting accounts merge");
					// mergeAccounts runs only after the invitation and link passes, which read the
					// source's permissions as they were before merging.
					targetAccount.mergeAccounts(sourceAccount);
					log.fine(targetAccount + " and " + sourceAccount + " merged ");
				}
				// Final pass over everything the target has received, including the copies stored
				// above. Invitations that a merged permission now implies are deleted.
				for (Invitation invitation : invitationDAO.findByRecipient(targetAccount)){
					FolderPermission folderPermission = folderPermissionHashMap.get(invitation.folder.id);
					if (folderPermission != null && (folderPermission.implies(invitation.getPermission()) ||
							folderPermission.equals(invitation.getPermission()))) {
						invitationDAO.delete(invitation);
						log.fine("deleted " + invitation + "  existing permission " + folderPermission + " is higher ");
					}
				}
			}
			// The target is saved only after all source data has been moved, and the sources are
			// deleted after that save but before the commit below.
			String message = saveAccount(session, targetAccount);
			if (sourceAccounts != null) {
				for ( Account account: sourceAccounts ){
					delete(account);
				}
			}
			// Logging and listener notification happen only after a successful commit.
			sProvider.commit(session);
			logValidTillChange(message);
			notifyStored(targetAccount);
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			// Runs on both success and failure: the target's collections are converted and the
			// instance is put into the OID cache.
			if (targetAccount != null){
				targetAccount.convertCollections();
			}
			oidCache.put(targetAccount.getOID(), targetAccount);

			Profiling.end(profilingEntry);
		}
	}

	/**
	 * Passes the accounts to storeBatch in slices of BATCH_SIZE. Each slice is saved in its own
	 * transaction, so an exception stops the loop and leaves the earlier slices committed.
	 */
	@Override
	public void store(Account... accounts) {
		int accountsLength = accounts.length;
		for (int start = 0 ; start < accountsLength ; start += BATCH_SIZE) {
			// The end of copyOfRange is capped at the array length. With 600 accounts the slices
			// are [0,250), [250,500) and [500,600), and an empty array runs no slice at all.
			Account[] batches = Arrays.copyOfRange(accounts, start, Math.min(start + BATCH_SIZE, accountsLength));
			storeBatch(batches);
		}
	}

	/**
	 * Saves every account of the slice in one session so they commit or roll back together.
	 * validTill messages are logged and listeners notified only after the commit, in input order.
	 */
	private void storeBatch(Account[] batches) {
		Session session = sProvider.beginSession();
		try {
			List<String> messages = new ArrayList<>(batches.length);
			for (Account account: batches) {
				String message = saveAccount(session, account);
				messages.add(message);
			}
			sProvider.commit(session);
			messages.forEach(this::logValidTillChange);
			for (Account account: batches) {
				notifyStored(account);
			}
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account: batches) {
				if (account != null) {
					account.convertCollections();
				}
			}
		}
	}

	/**
	 * Account is stored and remains in cache after storage.
	 * <p>
	 * A lock prevents two simultaneous updates for same account
	 */
	public void store(Account emailAccount) {
		RuntimeException re = null;
		Waiter w = new Waiter(5000);
		// Each attempt runs a complete transaction in storeInternal. Only MySQL deadlocks are
		// retried, pausing with waitABit until the Waiter created with 5000 reports a timeout; any
		// other exception is rethrown on its first occurrence.
		while (!w.isTimeout()) {
			try {
				storeInternal(emailAccount);
				return;
			} catch (RuntimeException e) {
				re = e;
				// Maybe it´s just a deadlock, try short amount of time again
				if (Util.isMySQLDeadlock(e)) {
					w.waitABit();
				} else {
					// No deadlock, rethrow immediately
					throw e;
				}
			}
		}

		// Out of waiting rethrow exception
		if (re != null) {
			// Reached only when every attempt within the timeout ended in a deadlock, in which
			// case the last deadlock exception is rethrown.
			throw re;
		}
	}

	/**
	 * One save in its own session: commit, then log and notify. On failure the session is rolled
	 * back and the exception goes to the retry loop in store.
	 */
	private void storeInternal(Account emailAccount) {
		Session session = sProvider.beginSession();
		try {
			String message = saveAccount(session, emailAccount);
			sProvider.commit(session);
			logValidTillChange(message);
			notifyStored(emailAccount);
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (emailAccount != null){
				emailAccount.convertCollections();
			}
		}
	}

	/**
	 * Validates the account, enforces organization and license limits, then writes it under the
	 * per-account lock. It inserts when no row with this OID exists and merges otherwise. Returns
	 * the validTill change message, or null when unchanged, for the caller to log after commit.
	 * The organization checks throw before anything is written.
	 */
	private String saveAccount(Session session, Account emailAccount) {
		Reject.ifNull(emailAccount, "Account is null");
		Reject.ifBlank(emailAccount.getUsername(), "Username is empty");
		Reject.ifFalse(emailAccount.isValid(), "Got invalid account: " + emailAccount);
		// Cached folder owners equal to this account are dropped, since the save may change which
		// folders the account owns.
		folderOwnerCache.invalidateEntry(a -> {
			return emailAccount.equals(a);
		});
		ProfilingEntry pe = Profiling.start();

		// check organization limits
		if (emailAccount.isMemberOfOrganization()) {
			// An organization OID that no longer resolves is cleared on the account (see the else
			// branch) rather than rejected.
			Organization organization = dProvider.getOrganizationDAO().getById(emailAccount
				.getOrganizationOID());
			if (organization != null) {
				if (organization.hasMaxUsers()) {
					// The count excludes this account, so re-saving an existing member does not
					// count against itself. Example: maxUsers 10 with 10 other members rejects the
					// save, while 9 others lets it pass.
					int current = countOtherOrganizationUsers(organization,
						emailAccount);
					if (organization.getMaxUsers() <= current) {
						throw new OrganizationMaxUsersException(organization
							.getMaxUsers(), organization);
					}
				}

				// Check limits - except for "unlimited" organizations
				if (!organization.getOSSubscription().isUnlimited()) {

					// Prohibit an unlimited account being added to a limited
					// org.
					if (emailAccount.getOSSubscription().isUnlimited()) {
						// Inside a limited organization, an account with an unlimited subscription
						// is refused outright.
						throw new StorageLimitException(organization,
							emailAccount.createInfo());
					}

					// Reserve storage for modifications
					Account oldAccount = findByID(emailAccount.getOID());
					Account oldAccountSameOrg = null;
					if (oldAccount != null &&
							oldAccount.isMemberOfOrganization()) {
						oldAccountSameOrg = oldAccount;
					}
					// Example: organization storage of 100 with 80 allocated leaves 20 available.
					// An account requesting 25 gets a StorageLimitException, while one requesting
					// exactly 20 passes.
					long available = organization.getOSSubscription()
							.getStorageSize()
						- dProvider.getOrganizationDAO().getAssignedStorageExcept(organization, oldAccountSameOrg);
					if (emailAccount.getOSSubscription().getStorageSize() > available) {
						throw new StorageLimitException(organization,
							emailAccount.createInfo());
					}
				}
				// Must also check organization domain rules if account is now
				// moved to organization
				if (organization.isRestrictedToDomain()
					&& !organization.isInDomainList(emailAccount.getUsername()))
				{
					throw new DomainMembershipException(organization,
						emailAccount.createInfo());
				}

				// Adjust user account expiration date to org expiration, if
				// needed
				Date orgExp = organization.getOSSubscription().getValidTill();
				// The account's expiry is clamped to the organization's. An account with no
				// expiry, or one later than the organization's, takes the organization date, while
				// an earlier date is kept. Nothing is clamped when the organization has no expiry.
				if (orgExp != null
						&& (emailAccount.getOSSubscription().getValidTill() == null
								|| emailAccount.getOSSubscription()
										.getValidTill().after(orgExp))) {
					emailAccount.getOSSubscription().setValidTill(orgExp);
				}
			} else {
				// Invalid
				emailAccount.setOrganizationOID(null);
			}
		}

		// The lock is taken only after all organization checks. From here on the finally block
		// always releases it and puts the account into the OID cache, even when the write fails.
		ReentrantLock lock = lockAccount(emailAccount);
		try {
			// Store the referenced clients and folders first
			MemberInfoDAO memberInfoDAO = dProvider.getMemberInfoDAO();
			// Devices and folders referenced by the account are written before the account itself,
			// so its references resolve when it is merged or persisted.
			MemberInfo lastLoginFrom = emailAccount.getLastLoginFrom();
			if (lastLoginFrom != null) {
				memberInfoDAO.store(lastLoginFrom);
			}
			Collection<MemberInfo> clients = emailAccount.getDevices();
			if (clients != null) {
				for (MemberInfo memberInfo : clients) {
					memberInfoDAO.store(memberInfo);
				}
			}
			
			FolderInfoDAO folderInfoDAO = dProvider.getFolderInfoDAO();
			FolderInfo defaultSyncedFolder = emailAccount.getDefaultSynchronizedFolder();
			if (defaultSyncedFolder != null) {
				folderInfoDAO.storeIfMissing(defaultSyncedFolder);
			}
			Collection<FolderInfo> folders = emailAccount.getFolders();
			for (FolderInfo folderInfo : folders) {
				folderInfoDAO.storeIfMissing(folderInfo);
			}

			// Migration of the server ID
			ServerInfo serverInfo = emailAccount.getServer();
			if (serverInfo != null) {
				serverInfo.migrateId();
			}

			String message;
			// session.get decides between insert and update by OID. The change message compares
			// against the stored validTill, not against the value on the object being saved.
			Account existing = session.get(Account.class, emailAccount.getOID());
			if (existing != null) {
				// Update
				message = describeValidTillChange(existing
						.getOSSubscription().getValidTill(), emailAccount);

				// The modifier is the account of the current web session as WebAuth reports it.
				// merge copies the detached object's state into the session.
				emailAccount.setModifiedNowBy(WebAuth.getSessionAccount());
				session.merge(emailAccount);
			} else {
				// A MAX_ACCOUNTS of zero or less means no license limit. Example: with a limit of
				// 100 and countTotal returning 100, a new account is refused; this branch only
				// runs for new OIDs, so updates are never checked.
				if (LicenseLimits.MAX_ACCOUNTS > 0) {
					// Check limits
					long total = countTotal();
					if (total >= LicenseLimits.MAX_ACCOUNTS) {
						throw new MaxUsersReachedException(
							LicenseLimits.MAX_ACCOUNTS, emailAccount.createInfo());
					}
				}
				// EndCheck limits

				// New account
				message = describeValidTillChange(null, emailAccount);
				emailAccount.setCreatedNowBy(WebAuth.getSessionAccount());
				// The change message for a new account compares against null, so a new account
				// with a validTill is always reported.
				session.persist(emailAccount);
			}

			if (isFine()) {
				logFine("Stored " + emailAccount);
			}
			return message;
		} finally {
			oidCache.put(emailAccount.getOID(), emailAccount);
			unlockAccount(emailAccount, lock);
			Profiling.end(pe);
		}
	}

	/**
	 * A null return means the validTill date was not changed from the current
	 * value.
	 */
	static String describeValidTillChange(Date oldValidTill, Account newAccount) {
		Date newValidTill = newAccount.getOSSubscription().getValidTill();
		// Two dates less than one second apart count as unchanged. Example: stored 12:00:00.200
		// and new 12:00:00.900 differ by 700 ms, so null is returned; a difference of 1000 ms or
		// more gives a message such as "for name (oid): old -> new". Null on both sides counts as
		// unchanged, and null on only one side counts as a change.
		final boolean unchanged = oldValidTill == null ? newValidTill == null
				: newValidTill != null && Math.abs(oldValidTill.getTime() - newValidTill.getTime()) < 1000;
		if (unchanged) {
			return null;
		}
		return "for " + newAccount.getUsername() + " (" + newAccount.getOID()
				+ "): " + formatValidTill(oldValidTill) + " -> "
				+ formatValidTill(newValidTill);
	}

	/**
	 * A missing date is rendered as none, so a cleared or newly set expiry still reads clearly in
	 * the log.
	 */
	private static String formatValidTill(Date validTill) {
		return validTill != null ? Format.formatDateWithTimezone(validTill)
				: "none";
	}

	private void logValidTillChange(String message) {
		if (message == null) {
			return;
		}
		String who;
		// currentActor reads request and session state. Any runtime failure there is folded into
		// the message, so logging after a commit cannot throw.
		try {
			who = currentActor();
		} catch (RuntimeException e) {
			who = "unknown (" + e + ")";
		}
		logInfo("Account validTill changed " + message + ", by " + who);
	}

	/**
	 * Describes who triggered the current write. A web session account wins: its username, plus
	 * the remote address when a request is bound, plus the impersonating admin when the session
	 * marks an admin login. Otherwise the connected node is used: its username, or "client" with
	 * its nick, plus its IP. A caller recognized on the stack is appended; with neither part
	 * available, "system" is returned.
	 */
	static String currentActor() {
		String base = null;
		Account sessionAccount = WebAuth.getSessionAccount();
		Member node = ServiceRegistry.getCurrentMember();
		if (sessionAccount != null) {
			HttpServletRequest httpRequest = WebAuth.getCurrentRequest();
			base = sessionAccount.getUsername()
					+ (httpRequest != null ? " @ " + httpRequest.getRemoteAddr()
							: "");
			HttpSession httpSession = httpRequest != null
					? httpRequest.getSession(false) : null;
			// getSession(false) reads an existing HTTP session without creating one just for
			// logging.
			Object loginAsAdmin = httpSession != null ? httpSession
					.getAttribute("AuthFilter.loginAsAdmin") : null;
			if (loginAsAdmin instanceof AccountInfo) {
				base += " (admin " + ((AccountInfo) loginAsAdmin).getUsername()
						+ " logged in as)";
			}
		} else if (node != null) {
			String nodeName = node.getUsername();
			String nodeIP = node.getIP();
			base = (nodeName != null ? nodeName : "client " + node.getNick())
					+ (nodeIP != null ? " @ " + nodeIP : "");
		}

		// Walks the stack from the innermost frame outward and keeps the first declaring class
		// that describeCaller recognizes. RETAIN_CLASS_REFERENCE is required for getDeclaringClass
		// to work.
		String inner = StackWalker.getInstance(StackWalker.Option.RETAIN_CLASS_REFERENCE)
				.walk(sf -> sf.map(StackWalker.StackFrame::getDeclaringClass)
					.map(HibernateAccountDAO::describeCaller)
					.filter(Objects::nonNull)
					.findFirst()
					.orElse(null));
		// Examples: "name @ addr, LDAP sync" for a web user during an LDAP sync, "maintenance" for
		// a task with no session or node, and "system" when nothing is known.
		if (base == null) {
			return inner != null ? inner : "system";
		}
		return inner != null ? base + ", " + inner : base;
	}

	/**
	 * The two login sources are matched by exact class, and any AccountTask subtype counts as
	 * maintenance. Everything else returns null, which currentActor filters out.
	 */
	static String describeCaller(Class<?> declaringClass) {
		if (declaringClass == LdapLoginSource.class) {
			return "LDAP sync";
		}
		if (declaringClass == SamlLoginSource.class) {
			return "SAML login";
		}
		if (AccountTask.class.isAssignableFrom(declaringClass)) {
			return "maintenance";
		}
		return null;
	}

	/**
	 * Locks are created on demand per account. The map is keyed by the Account object, so equal
	 * accounts share one lock. Creation is synchronized on the map so two threads cannot install
	 * different locks for the same account, while the wait for the lock itself happens outside
	 * that block so other accounts are not held up. A lock whose entry was removed meanwhile is
	 * released again and the lookup repeated.
	 */
	private ReentrantLock lockAccount(Account account) {
		while (true) {
			ReentrantLock lock;
			synchronized (accountLocks) {
				lock = accountLocks.get(account);
				if (lock == null) {
					lock = new ReentrantLock();
					accountLocks.put(account, lock);
				}
			}
			try {
				lock.lockInterruptibly();
			} catch (InterruptedException e) {
				// An interrupt while waiting becomes an unchecked exception, so the write is aborted
				// before anything is stored.
				throw new RuntimeException(
					"Interrupted while locking account for store");
			}
			synchronized (accountLocks) {
				if (accountLocks.get(account) == lock) {
					return lock;
				}
			}
			lock.unlock();
		}
	}

	/**
	 * Releases the lock and drops the map entry once no thread holds or waits for it, so the map
	 * does not keep an entry for every account ever written. Runs under the map's monitor, like
	 * lock creation in lockAccount.
	 */
	private void unlockAccount(Account account, ReentrantLock lock) {
		synchronized (accountLocks) {
			Lock currentLock = accountLocks.get(account);
			// A mismatch is only logged; the passed lock is still released.
			if (currentLock == null || currentLock != lock) {
				logWarning("Unlock: Lock already cleaned up for " + account
					+ ". Expected: " + lock + " Actual: " + currentLock);
			}
			try {
				lock.unlock();
			} catch (IllegalMonitorStateException e) {
				logFine("Unable to release lock on account. " + account + ". "
					+ e);
			}
			if (!lock.isLocked() && !lock.hasQueuedThreads()) {
				accountLocks.remove(account);
			}
		}
	}

	/**
	 * Updates only the last login date and client of the account in the
	 * database.
	 */
	@Override
	public void updateLastLogin(Account account) {
		// Only two columns are written, with a JDBC update that leaves the rest of the stored
		// account untouched. Because the update bypasses Hibernate, the OID cache entry is dropped
		// and the second-level cache entry is evicted after commit. Failures are rolled back and
		// logged (deadlocks silently) and never rethrown. Listeners hear of the login only on
		// success.
		ProfilingEntry pe = Profiling.start();
		Date lastLoginDate = account.getLastLoginDate();
		String lastLodinFrom = null;
		if (account.getLastLoginFrom() != null) {
			lastLodinFrom = account.getLastLoginFrom().getId();
		}
		final String finalLastLogin = lastLodinFrom;
		final String oid = account.getOID();
		Session session = sProvider.beginSession();
		SessionFactory sessionFactory = session.getSessionFactory();
		try {
			ReentrantLock lock = lockAccount(account);
			try {
				session.doWork(c -> {
					try (PreparedStatement st = c
						.prepareStatement("UPDATE Account SET lastLoginDate = ?, lastLoginFrom_id = ? WHERE oid = ?"))
					{
						// A null last-login date is written as SQL NULL.
						st.setTimestamp(1, lastLoginDate != null
								? new Timestamp(lastLoginDate.getTime())
								: null);
						st.setString(2, finalLastLogin);
						st.setString(3, oid);
						st.executeUpdate();
					}
				});
			} finally {
				oidCache.invalidate(account.getOID());
				unlockAccount(account, lock);
			}
			if (isFiner()) {
				logFiner("Update last login of " + account + " to "
						+ lastLoginDate);
			}
			sProvider.commit(session);

			// tell hibernate to avoid working on stale data.
			sessionFactory.getCache().evictEntityData(Account.class, oid);

			notifyLoggedIn(account);
		} catch (RuntimeException e) {
			if (!Util.isMySQLDeadlock(e)) {
				logWarning("Unable to update last login date on account "
					+ account.getUsername() + ". " + e);
			}
			sProvider.rollback(session);
		} finally {
			Profiling.end(pe);
		}

	}

	/**
	 * Uses the same pattern as the last-login update, for the otp column only: a JDBC update under
	 * the account lock, OID cache invalidation, and second-level eviction after commit. Failures
	 * are logged and rolled back, not rethrown, and no listener is notified.
	 */
	@Override
	public void updateOTP(Account account) {
		ProfilingEntry pe = Profiling.start();
		String otp = account.getOTP();
		final String oid = account.getOID();
		Session session = sProvider.beginSession();
		SessionFactory sessionFactory = session.getSessionFactory();
		try {
			ReentrantLock lock = lockAccount(account);
			try {
				session.doWork(c -> {
					try (PreparedStatement st = c
						.prepareStatement("UPDATE Account SET otp = ? WHERE oid = ?")) {
						st.setString(1, otp);
						st.setString(2, oid);
						st.executeUpdate();
					}
				});
			} finally {
				oidCache.invalidate(account.getOID());
				unlockAccount(account, lock);
			}
			if (isFiner()) {
				logFiner("Update OTP of " + account);
			}
			sProvider.commit(session);

			// tell hibernate to avoid working on stale data: the account and the cached
			// findByOTP results, which would still find the used OTP
			sessionFactory.getCache().evictEntityData(Account.class, oid);
			sessionFactory.getCache().evictDefaultQueryRegion();
		} catch (RuntimeException e) {
			logWarning(
				"Unable to update OTP on account " + account.getUsername()
					+ ". " + e);
			sProvider.rollback(session);
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Deletes the account and all related entries.
	 */
	public void delete(Account emailAccount) {
		// Removes the account's invitations, file links, events, management entries and client
		// sessions, then the account row, all in one session under the account lock. Any exception
		// is logged, rolled back and rethrown. notifyDeleted runs only on success, after the lock
		// has been released.
		Reject.ifNull(emailAccount, "Account is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();

		final ReentrantLock lock = lockAccount(emailAccount);
		try {

			// Both caches are cleared first, so no lookup returns the account during or after
			// removal.
			oidCache.invalidate(emailAccount.getOID());
			folderOwnerCache.invalidateEntry(a -> {
				return emailAccount.equals(a);
			});

			// 1. Remove all invitations
			final InvitationDAO invitationDAO = dProvider.getInvitationDAO();
			invitationDAO.deleteByAccount(emailAccount);

			// 2. Link Cleanup
			dProvider.getFileLinkDAO().deleteByAccount(emailAccount);

			dProvider.getLoginHistoryDAO().deleteByAccount(emailAccount);

			dProvider.getActivityItemDAO().deleteByAccount(emailAccount);

			dProvider.getTokenDAO().deleteByAccount(emailAccount.getOID());

			// Remove the sessions of all clients
			for (MemberInfo memberInfo : emailAccount.getDevices()) {
				// Client sessions are looked up by device id, and devices without a session are
				// skipped.
				de.prinonor.powerfolder.domain.Session clientSession = dProvider.getSessionDAO().getById(memberInfo.getId());
				if (clientSession == null) {
					continue;
				}
				dProvider.getSessionDAO().delete(clientSession);
			}

			// The account row goes last, after the rows that reference it are gone.
			super.delete(emailAccount);
			sProvider.commit(session);
		} catch (Exception e) {
			logWarning(emailAccount + ": Delete failed. " + e, e);
			sProvider.rollback(session);
			if (e instanceof RuntimeException) {
				throw (RuntimeException) e;
			}
			throw new RuntimeException(e);
		} finally {
			unlockAccount(emailAccount, lock);
		}
		notifyDeleted(emailAccount);
		Profiling.end(pe);
	}

	/**
	 * Deletes all accounts of the server.
	 *
	 * @param serverInfo
	 *            the ServerInfo of the ServerClient.
	 * @return the number of deleted accounts or -1 on failure
	 */
	@Override
	public int deleteAllOnServer(ServerInfo serverInfo) {
		// Loads every account with this server id and deletes them one by one; in findPage, start
		// 0 and max -1 mean no offset and no limit. Returns how many accounts were visited, or -1
		// if loading or the commit fails. delete reports no failure, so each visited account is
		// counted.
		Reject.ifNull(serverInfo, "ServerInfo is null");
		Session session = sProvider.beginSession();
		try {
			int deleted = 0;
			Collection<Account> accountsToUpdate = findPage(serverInfo.getId(),
				0, -1);
			if (!accountsToUpdate.isEmpty()) {
				for (Account account : accountsToUpdate) {
					delete(account);
					deleted++;
				}
			}
			sProvider.commit(session);
			return deleted;

		} catch (Exception e) {
			logWarning(e);
			sProvider.rollback(session);
			return -1;
		}
	}

	/**
	 * Notify listeners that the account was stored.
	 * 
	 * @param account
	 */
	private void notifyStored(Account account) {
		// Nothing happens without listener support. Otherwise AccountCaches is invalidated for the
		// OID on every call, and the event is then either delivered at once or, when a scheduler
		// is set, queued by OID and flushed later.
		if (listenerSupport == null) {
			return;
		}
		AccountAuthCache.invalidateAccount(account.getOID());
		if (scheduler == null) {
			listenerSupport.accountsUpdated(account);
			return;
		}
		// Keyed by OID: if the same account is stored several times before the flush, listeners
		// get one event carrying the last instance.
		pendingStored.put(account.getOID(), account);
		scheduleListenerFlush();
	}

	/**
	 * Notify listeners that the account was deleted.
	 * 
	 * @param account
	 */
	private void notifyDeleted(Account account) {
		if (listenerSupport == null) {
			return;
		}
		AccountAuthCache.invalidateAccount(account.getOID());
		if (scheduler == null) {
			listenerSupport.accountsRemoved(account);
			return;
		}
		pendingDeleted.put(account.getOID(), account);
		scheduleListenerFlush();
	}

	/**
	 * Notify listeners that the account logged in.
	 * 
	 * @param account
	 */
	private void notifyLoggedIn(Account account) {
		// Delivered through accountLoggedIn, both directly here and from the pending map in
		// flushListeners. Unlike the other two notify methods, this one does not invalidate
		// AccountCaches.
		if (listenerSupport == null) {
			return;
		}
		if (scheduler == null) {
			listenerSupport.accountLoggedIn(account);
			return;
		}
		pendingLoggedIn.put(account.getOID(), account);
		scheduleListenerFlush();
	}

	/**
	 * Schedules the listener flush.
	 */
	private void scheduleListenerFlush() {
		// compareAndSet ensures at most one flush is pending. Events arriving meanwhile only fill
		// the maps, and the delayed run picks them all up. The flag is reset only after the flush
		// finishes, even when it throws.
		if (flushScheduled.compareAndSet(false, true)) {
			scheduler.schedule(new Runnable() {
				@Override
				public void run() {
					try {
						flushListeners();
					} finally {
						flushScheduled.set(false);
						if (!pendingDeleted.isEmpty() || !pendingStored.isEmpty()
							|| !pendingLoggedIn.isEmpty())
						{
							scheduleListenerFlush();
						}
					}
				}
			}, LISTENER_DELAY_MILLIS, TimeUnit.MILLISECONDS);
		}
	}

	/**
	 * Flush the listeners. Called scheduled after the events.
	 */
	private void flushListeners() {
		// Drains the three pending maps in the order deleted, stored, logged in, under
		// listenerLock so two flushes never deliver at the same time. Each entry is removed before
		// its listener call. The outer while repeats until a map stays empty, which also catches
		// events queued during the loop. A listener exception is logged and does not stop the
		// remaining deliveries.
		if (pendingDeleted.isEmpty() && pendingStored.isEmpty()
			&& pendingLoggedIn.isEmpty())
		{
			return;
		}
		try {
			listenerLock.lock();

			// Delete
			while (!pendingDeleted.isEmpty()) {
				for (Account account : pendingDeleted.values()) {
					pendingDeleted.remove(account.getOID());
					try {
						listenerSupport.accountsRemoved(account);
					} catch (RuntimeException e) {
						logSevere("Runtime exception while processing DAO listeners. "
								+ e, e);
					}
				}
			}

			// Stored
			while (!pendingStored.isEmpty()) {
				for (Account account : pendingStored.values()) {
					pendingStored.remove(account.getOID());
					try {
						listenerSupport.accountsUpdated(account);
					} catch (RuntimeException e) {
						logSevere("Runtime exception while processing DAO listeners. "
								+ e, e);
					}
				}
			}

			// Logged in
			while (!pendingLoggedIn.isEmpty()) {
				for (Account account : pendingLoggedIn.values()) {
					pendingLoggedIn.remove(account.getOID());
					try {
						listenerSupport.accountLoggedIn(account);
					} catch (RuntimeException e) {
						logSevere("Runtime exception while processing DAO listeners. "
								+ e, e);
					}
				}
			}
		} finally {
			listenerLock.unlock();
		}
	}

	/**
	 * Counts the accounts holding an Account_tokens row tied to the given server id with native
	 * SQL. Returns that number, or -1 after rollback on failure. addSynchronizedQuerySpace ties
	 * the query to that table only.
	 */
	@Override
	public int countLoggedInOnServer(ServerInfo serverInfo) {
		Reject.ifNull(serverInfo, "ServerInfo is null");
		Session session = sProvider.beginSession();
		try {

			SQLQuery query = session.createSQLQuery("SELECT COUNT(DISTINCT Account_oid) FROM Account_tokens WHERE serviceInfo_id = :id");
			query.addSynchronizedQuerySpace("Account_tokens");
			query.setString("id", serverInfo.getId());
			int update = ((Number) query.uniqueResult()).intValue();
			sProvider.commit(session);
			return update;
		} catch (Exception e) {
			logWarning(e);
			sProvider.rollback(session);
			return -1;
		}
	}

	/**
	 * Serves from the 5-second OID cache when possible; otherwise it loads by primary key and
	 * forces the lazy collections before the session closes. The finally block converts
	 * collections and re-puts the account into the cache for every non-null result, cache hits
	 * included. Returns null when no account has this OID.
	 */
	public Account findByID(String oid) {
		Reject.ifBlank(oid, "OID is blank");
		ProfilingEntry pe = Profiling.start();
		Account account = oidCache.getValidEntry(oid);
		Session session = null;
		try {
			if (account != null) {
				return account;
			}
			session = sProvider.beginSession();
			account = session.get(getPersistentClass(), oid);
			loadLazyCollections(account);

			sProvider.commit(session);
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
				oidCache.put(account.getOID(), account);
			}
			Profiling.end(pe);
		}
		return account;
	}

	@Override
	public Account findByOid(String oid) {
		Reject.ifBlank(oid, "OID is blank");
		ProfilingEntry pe = Profiling.start();

		// Unlike findByID, the OID cache is skipped and CacheMode.REFRESH makes Hibernate read
		// from the database and overwrite the second-level cache entry, so the result reflects the
		// latest committed row.
		oidCache.invalidate(oid);

		Session session = sProvider.beginSession();
		Account account = null;
		try {
			session.setCacheMode(CacheMode.REFRESH);
			account = session.get(getPersistentClass(), oid);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
				oidCache.put(account.getOID(), account);
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Exact match on the username column, with case handled by the database's comparison.
	 * uniqueResult comes from the base DAO, and the result is not put into the OID cache.
	 */
	@Override
	public Account findByUsername(String username) {
		Reject.ifBlank(username, "Username is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Path<Object> field = root.get("username");
			Predicate p = cb.equal(field, username);
			cr.where(p);

			// Marking the query cacheable lets Hibernate's query cache answer repeated lookups for
			// the same value.
			Query<Account> q = session.createQuery(cr).setCacheable(true);
			account = uniqueResult(q);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	@Override
	public Account findByOTP(String accNo) {
		Reject.ifBlank(accNo, "OTP is blank");
		// The value must pass LoginUtil.isOTPValid before any query runs; it is then matched
		// exactly against the otp column.
		Reject.ifFalse(LoginUtil.isOTPValid(accNo),
			"Invalid OTP provided");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Path<Object> field = root.get("otp");
			Predicate p = cb.equal(field, accNo);
			cr.where(p);

			Query<Account> q = session.createQuery(cr).setCacheable(true);
			account = uniqueResult(q);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Matches the ldapDN column exactly.
	 */
	@Override
	public Account findByLdapDN(String dn) {
		Reject.ifBlank(dn, "distinguishedName is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Path<Object> field = root.get("ldapDN");
			Predicate p = cb.equal(field, dn);
			cr.where(p);

			Query<Account> q = session.createQuery(cr).setCacheable(true);
			account = uniqueResult(q);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Prefix search on the OID column, limited to count results. Percent or underscore characters
	 * in start act as LIKE wildcards.
	 */
	@Override
	public Collection<Account> findFirstMatches(String start, int count) {
		Reject.ifBlank(start, "prefix is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Predicate p = cb.like(root.get("oid"), start + "%");
			cr.where(p);
			Query<Account> q = session.createQuery(cr).setMaxResults(count);

			List<Account> accounts = q.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	@Override
	public List<Account> findAllByLdapDNSuffix(String partOfTheLDAPDN) {
		Reject.ifBlank(partOfTheLDAPDN, "dnPart is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			// The pattern has only a leading %, so this is a case-insensitive ends-with match on
			// ldapDN. For example, a part such as ou=staff,dc=corp matches every DN ending in it.
			Predicate p = cb.like(
				cb.lower(root.<String> get("ldapDN")),
				("%" + partOfTheLDAPDN).toLowerCase());
			cr.where(p);
			Query<Account> q = session.createQuery(cr).setCacheable(true);

			List<Account> accounts = q.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Exact match on the shibbolethPersistentID column.
	 */
	@Override
	public Account findByShibbolethPersistentID(String shibProviderPersistent) {
		Reject.ifBlank(shibProviderPersistent,
			"shibbolethPersistentID is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Path<Object> field = root.get("shibbolethPersistentID");
			Predicate p = cb.equal(field, shibProviderPersistent);
			cr.where(p);

			Query<Account> q = session.createQuery(cr).setCacheable(true);
			account = uniqueResult(q);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * find an account by mail.
	 * 
	 * @param email
	 * @return the account.
	 */
	@Override
	public Account findByLogin(String email) {
		// Tries three steps in order. First, an exact match of the trimmed, lower-cased input in
		// Account_emails. Second, entries that begin with that value followed by a colon. Third,
		// findByNodeId on the raw input. When several accounts match, the first row returned is
		// used, in no defined order.
		Reject.ifBlank(email, "Email in blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			// 1. Try e-mail match
			Query<Account> createSQLQuery = session.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_emails AS e ON e.Account_oid = a.oid WHERE e.element = ?")
					.addEntity("a", Account.class)
					.setString(1, encodeParameter(email.trim().toLowerCase()));
			createSQLQuery.setCacheable(true);
			Collection<Account> accounts = createSQLQuery.list();
			// Finds email entries stored with a colon and further text after the address.
			if (accounts.isEmpty()) {
				Query<Account> likeQuery = session.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_emails AS e ON e.Account_oid = a.oid WHERE e.element LIKE ?")
						.addEntity("a", Account.class)
						.setString(1, encodeParameter(email.trim().toLowerCase() + ":%"));
				likeQuery.setCacheable(true);
				accounts = likeQuery.list();
			}

			// 2. Try username
			if (accounts.isEmpty()) {
				// The session is committed before delegating, since findByNodeId opens and commits
				// its own.
				sProvider.commit(session);
				return findByUsername(email);
			}

			// Just take first account
			Iterator<Account> it = accounts.iterator();
			if (it.hasNext()) {
				Account first = it.next();
				loadLazyCollections(first);
				account = first;
			}
			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Returns every account whose organizationOID equals the argument exactly.
	 */
	@Override
	public Collection<Account> findAllInOrganization(String prefixId) {
		Reject.ifBlank(prefixId, "orgID is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Predicate p = cb.equal(root.get("organizationOID"), prefixId);
			cr.where(p);
			Query<Account> q = session.createQuery(cr)
				.setCacheable(true);

			List<Account> accounts = q.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}
			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	@Override
	public boolean existsByUsername(String email) {
		Reject.ifNull(email, "Email is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			// First an exact count on the trimmed username, which is not lower-cased.
			Predicate p = cb.equal(root.get("username"), email.trim());
			cr.where(p);
			Query<Long> q = session.createQuery(cr);
			Long count = q.getSingleResult();

			boolean founduser = count.intValue() > 0;
			if (!founduser) {
				// 2. Try check if email exists as login token.
				Query emailQuery = session.createSQLQuery("SELECT COUNT(*) AS count FROM Account_emails WHERE element = ? OR element LIKE ?")
						.addScalar("count", LongType.INSTANCE);
				// Fallback: a lower-cased test against all email entries, matching the address
				// exactly or followed by a colon, as in findByLogin.
				emailQuery.setString(1, encodeParameter(email.trim().toLowerCase()));
				emailQuery.setString(2, encodeParameter(email.trim().toLowerCase() + ":%"));
				Number countResult = (Number) emailQuery.uniqueResult();
				founduser = countResult.intValue() > 0;
			}

			sProvider.commit(session);
			return founduser;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Native SQL finds every account with a permission row matching the folder's LIKE pattern,
	 * with ! as escape character. DISTINCT keeps accounts that match several permission rows only
	 * once. Results are ordered by username; the initial HashSet only serves as an empty default
	 * for the finally loop.
	 */
	@Override
	public Collection<Account> findAllWithFolder(FolderInfo folder) {
		Reject.ifNull(folder, "folder is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new HashSet<>(0);
		try {
			SQLQuery query = session.createSQLQuery("SELECT DISTINCT a.* FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element LIKE ? ESCAPE '!' ORDER BY a.username")
					.addEntity("a", Account.class);
			query.setCacheable(true);
			query.setParameter(1, encodeParameter(folderPermissionLikePattern(folder.id)));
			accounts = query.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public int countWithFolder(FolderInfo folder) {
		Reject.ifNull(folder, "folder is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			// Counts distinct accounts with a permission matching the folder pattern. The first
			// element of the result list is the count.
			SQLQuery query = session.createSQLQuery("SELECT count(DISTINCT a.oid) AS count FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element LIKE ? ESCAPE '!'")
					.addScalar("count", LongType.INSTANCE);
			query.setCacheable(true);
			query.setParameter(1, encodeParameter( folderPermissionLikePattern(folder.id)));

			List<Number> countList = query.list();
			int count = countList.get(0).intValue();

			sProvider.commit(session);
			return count;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	@Override
	public Map<FolderInfo, Integer> countPerFolder(Collection<FolderInfo> folders) {
		// The SQL ends in WHERE so that the inherited countPermissionsPerFolder can append its
		// folder conditions.
		return countPermissionsPerFolder(folders,
			"SELECT p.element AS element, count(*) AS count FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE ");
	}

	/**
	 * Batched owner lookup for folders. First queries all owner permissions in
	 * one go, then fetches only the distinct owner accounts that actually
	 * exist.
	 */
	@Override
	public Map<FolderInfo, Account> findOwnersOfFolders(Collection<FolderInfo> folders) {
		// Each distinct owner OID is loaded once through findByID, so ten folders owned by one
		// account cost one lookup. Folders whose owner account no longer exists are left out. The
		// keys are the top-level folders computed in ownerOidsByFolder, not necessarily the
		// folders passed in.
		Map<FolderInfo, Account> result = new HashMap<>();
		Map<String, Account> ownerAccountCache = new HashMap<>();

		for (Map.Entry<FolderInfo, String> entry : ownerOidsByFolder(folders).entrySet()) {
			String ownerOid = entry.getValue();
			Account owner = ownerAccountCache.get(ownerOid);
			if (owner == null) {
				owner = findByID(ownerOid);
				if (owner == null) {
					continue;
				}
				ownerAccountCache.put(ownerOid, owner);
			}
			result.put(entry.getKey(), owner);
		}

		return result;
	}

	/**
	 * Maps each top-level folder to the OID of an account holding its owner permission. Subfolders
	 * are replaced by their top folder, so several inputs can collapse to one key and one
	 * permission id. Null or empty input returns an empty map without opening a session.
	 */
	private Map<FolderInfo, String> ownerOidsByFolder(Collection<FolderInfo> folders) {
		Map<FolderInfo, String> result = new HashMap<>();

		if (folders == null || folders.isEmpty()) {
			return result;
		}

		// Build owner permission -> FolderInfo, batching to top-level folders
		Map<String, FolderInfo> ownerPermissionToFolder = new HashMap<>();
		for (FolderInfo folder : folders) {
			if (folder == null) {
				continue;
			}
			// Batch subfolders to their top-level parent
			FolderInfo topFolder = folder.isSubFolder() && folder.getTopFolder() != null
				? folder.getTopFolder() : folder;
			String ownerPBId = FolderPermission.owner(topFolder).getId();
			ownerPermissionToFolder.put(ownerPBId, topFolder);
		}

		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			// Query for owner permissions with Account_oid, in chunks of 2000
			// parameters
			List<String> permissionIds = new ArrayList<>(ownerPermissionToFolder.keySet());
			// The IN list is sent in chunks of at most 2000 parameters. For example, 4500
			// permission ids run as three queries with 2000, 2000 and 500 placeholders.
			for (int offset = 0; offset < permissionIds.size(); offset += 2000) {
				List<String> chunk = permissionIds.subList(offset,
					Math.min(permissionIds.size(), offset + 2000));
				StringBuilder sql = new StringBuilder("SELECT p.element AS element, p.Account_oid AS oid "
					+ "FROM Account_permissions AS p WHERE p.element IN (");
				for (int i = 0; i < chunk.size(); i++) {
					sql.append(i > 0 ? ", ?" : "?");
				}
				sql.append(")");
				SQLQuery query = session.createSQLQuery(sql.toString())
					.addScalar("element", StringType.INSTANCE)
					.addScalar("oid", StringType.INSTANCE);
				query.setCacheable(true);
				for (int i = 0; i < chunk.size(); i++) {
					query.setParameter(i + 1, encodeParameter(chunk.get(i)));
				}
				List<Object[]> rows = query.list();

				for (Object[] row : rows) {
					String ownerPbId = (String) row[0];
					String accountOid = (String) row[1];
					// If several accounts hold the same owner permission, the row read last
					// decides the result.
					FolderInfo folder = ownerPermissionToFolder.get(ownerPbId);
					if (folder != null && accountOid != null) {
						result.put(folder, accountOid);
					}
				}
			}

			sProvider.commit(session);
			return result;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Counts accounts whose password carries a SHA-256: or MD5: prefix and that have neither an
	 * LDAP DN nor a Shibboleth id (null or empty), that is, accounts with only a local password.
	 */
	@Override
	public int countLocalPasswordAccounts() {
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			Path<String> passwordField = root.get("password");
			Path<String> ldapField = root.get("ldapDN");
			Path<String> shibbolethField = root.get("shibbolethPersistentID");

			Predicate p1 = cb.or(cb.like(passwordField, "SHA-256:%"),
					cb.like(passwordField, "MD5:%"));
			Predicate p2 = cb.or(cb.isNull(ldapField),
					cb.equal(ldapField, ""));
			Predicate p3 = cb.or(cb.isNull(shibbolethField),
					cb.equal(shibbolethField, ""));
			cr.select(cb.count(root)).where(p1, p2, p3);
			Query<Long> q = session.createQuery(cr);
			Long count = q.getSingleResult();

			sProvider.commit(session);
			return (int) (long) count;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Counts Account_permissions rows whose element equals the permission id exactly.
	 */
	@Override
	public int countWithPermission(Permission permission) {
		Reject.ifNull(permission, "Permission is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			SQLQuery query = session.createSQLQuery("SELECT DISTINCT count(*) AS count FROM Account_permissions WHERE element = ?")
					.addScalar("count", LongType.INSTANCE);
			query.setParameter(1, encodeParameter(permission.getId()));
			query.setCacheable(true);

			List<Number> countList = query.list();
			int count = countList.get(0).intValue();

			sProvider.commit(session);
			return count;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Matches the permission id exactly. DISTINCT keeps each account once even if the join yields
	 * duplicates.
	 */
	@Override
	public Collection<Account> findAllWithPermission(Permission permission) {
		Reject.ifNull(permission, "Permission is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			SQLQuery query = session.createSQLQuery("SELECT DISTINCT a.* FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element = ?")
					.addEntity("a", Account.class);
			query.setParameter(1, encodeParameter( permission.getId()));
			query.setCacheable(true);
			accounts = query.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Returns direct members through Account_Groups, with no ordering applied.
	 */
	@Override
	public Collection<Account> findAllMembersOf(Group group) {
		Reject.ifNull(group, "Group");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_Groups AS g ON g.Account_oid = a.oid WHERE g.AGroup_oid = ?")
					.addEntity("a", Account.class);
			query.setParameter(1, encodeParameter(group.getOID()));
			accounts = query.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * find accounts that have a membership in the supplied group, at most
	 * maxResults of them. A negative maxResults returns all members.
	 */
	@Override
	public Collection<Account> findAllInGroupPage(Group group, int maxResults) {
		Reject.ifNull(group, "Group");
		if (maxResults < 0) {
			return findAllMembersOf(group);
		}
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_Groups AS g ON g.Account_oid = a.oid WHERE g.AGroup_oid = ?")
					.addEntity("a", Account.class);
			query.setParameter(1, encodeParameter(group.getOID()));
			// Without an ORDER BY, the database decides which members fall inside the limit.
			query.setMaxResults(maxResults);
			accounts = query.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Counts distinct accounts that belong to at least one of the given groups, building one
	 * placeholder per OID; three OIDs produce IN (?, ?, ?). An empty collection returns 0 without
	 * a query.
	 */
	@Override
	public int countInGroups(Collection<String> groupOIDs) {
		Reject.ifNull(groupOIDs, "Group OIDs are null");

		// Short-circuit for an empty groups list
		if (groupOIDs.isEmpty()) {
			return 0;
		}

		Session session = sProvider.beginSession();
		try {
			StringBuilder oids = new StringBuilder();
			for (int i = 0; i < groupOIDs.size(); i++) {
				oids.append(i > 0 ? ", ?" : "?");
			}
			String sql = "SELECT COUNT(DISTINCT Account_oid) FROM Account_Groups WHERE AGroup_oid IN ("
					+ oids + ")";
			SQLQuery sqlQuery = session.createSQLQuery(sql);
			int index = 1;
			for (String string : groupOIDs) {
				sqlQuery.setString(index++, string);
			}

			int countValue = ((Number) sqlQuery.uniqueResult()).intValue();
			sProvider.commit(session);
			return countValue;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		}
	}

	/**
	 * Removes every account from the group and strips the group's admin permission, using native
	 * deletes on Account_Groups and Account_permissions. The affected OIDs are read first, with
	 * UNION listing each account once. After the commit, each account is dropped from the OID
	 * cache and its entity and groups collection are evicted from the second-level cache. Returns
	 * the number of affected accounts.
	 */
	@Override
	public int removeAllFromGroup(Group group) {
		Reject.ifNull(group, "Group");
		ProfilingEntry pe = Profiling.start();

		final String groupUUID = group.getOID();
		final String adminPBId = new GroupAdminPermission(group).getId();

		// Collect account OIDs before deletion for cache invalidation
		List<String> oids;

		Session session = sProvider.beginSession();
		SessionFactory sessionFactory = session.getSessionFactory();

		try {
			// Collect account OIDs before deleting their group membership
			oids = session
					.createSQLQuery(
							"SELECT Account_oid FROM Account_Groups WHERE AGroup_oid = :oid "
									+ "UNION SELECT Account_oid FROM Account_permissions WHERE element = :perm")
					.setString("oid", groupUUID).setString("perm", adminPBId)
					.list();

			SQLQuery query = session
					.createSQLQuery("DELETE FROM Account_Groups WHERE AGroup_oid = :oid");
			query.addSynchronizedQuerySpace("Account_Groups");
			query.setString("oid", groupUUID);
			query.executeUpdate();

			// Also remove the group admin permissions
			SQLQuery delPerm = session.createSQLQuery(
					"DELETE FROM Account_permissions WHERE element = :perm");
			delPerm.addSynchronizedQuerySpace("Account_permissions");
			delPerm.setString("perm", adminPBId);
			delPerm.executeUpdate();
			sProvider.commit(session);
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}

		// Evict the affected accounts from the caches, the SQL deletes above
		// bypass them.
		String groupsRole = Account.class.getName() + ".groups";
		for (String oid : oids) {
			oidCache.invalidate(oid);
			sessionFactory.getCache().evictEntityData(Account.class, oid);
			sessionFactory.getCache().evictCollectionData(groupsRole, oid);
		}

		return oids.size();
	}

	/**
	 * find all accounts that have admin permissions set for the supplied group.
	 */
	@Override
	public Collection<Account> findAdminsOfGroup(Group group) {
		// Returns the accounts holding this group's admin permission, looked up by the id from
		// groupAdminPermissionId.
		Reject.ifNull(group, "Group");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.* FROM Account AS a JOIN Account_permissions AS p ON a.oid = p.Account_oid WHERE p.element = ?")
					.addEntity(Account.class);
			query.setParameter(1, groupAdminPermissionId(group.getOID()));
			accounts = query.list();
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Find all accounts that have admin permissions set for the supplied organization.
	 */
	@Override
	public Collection<Account> findAdminsOfOrganization(Organization organization) {
		Reject.ifNull(organization, "Organization");
		ProfilingEntry pe = Profiling.start();
		Collection<Account> accounts = findAllWithPermission(
			new OrganizationAdminPermission(organization));
		Profiling.end(pe);
		return accounts;
	}

	/**
	 * Return the admin accounts of the organization that have the organization
	 * create permission.
	 */
	@Override
	public Collection<Account> findAdminsOfOrganizationWithCreatePermission(Organization organization) {
		// Narrows the organization's admins to those that also hold OrganizationCreatePermission.
		// The filtering happens in memory after all admins are loaded.
		Collection<Account> accounts = findAdminsOfOrganization(organization);
		return accounts.stream()
			.filter(account -> account.hasPermission(OrganizationCreatePermission.INSTANCE))
			.collect(Collectors.toList());
	}

	/**
	 * Meta folders and subfolders are mapped to their top folder first, so they share one cache
	 * entry and one owner query. A cached owner is returned for up to a minute unless a save or
	 * delete of that account invalidated it. When there are several owners, the first one returned
	 * is chosen and cached.
	 */
	@Override
	public Account findOwnerOfFolder(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo");
		folder = resolveTopFolder(folder);
		ProfilingEntry pe = Profiling.start();
		try {
			Account owner = folderOwnerCache.getValidEntry(folder);
			if (owner != null) {
				return owner;
			}
			Collection<Account> accounts = findAllWithPermission(
				FolderPermission.owner(folder));
			if (accounts.isEmpty()) {
				return null;
			} else if (accounts.size() > 1) {
				logWarning("Found multiple owners for " + folder + ": "
					+ accounts + ". Please go to web portal to resolve this issue.");
			}

			owner = accounts.iterator().next();
			if (owner != null) {
				folderOwnerCache.put(folder, owner);
			}
			return owner;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Find owner account info directly from DB without the account cache.
	 * 
	 * {@link HibernateAccountDAO#findOwnerOfFolder(FolderInfo)}
	 */
	@Override
	public AccountInfo findOwnerInfoOfFolder(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo is null");
		folder = resolveTopFolder(folder);
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		boolean rolledBack = false;
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.oid, a.username FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element = ?")
				 	.addScalar("oid", StringType.INSTANCE)
					.addScalar("username", StringType.INSTANCE);
			query.setParameter(1, encodeParameter(FolderPermission.owner(folder).getId()));
			query.setCacheable(true);
			// Two rows are enough to tell zero, one or several owners apart without loading all of
			// them.
			query.setMaxResults(2);
			Collection<Object[]> accountEntries = query.list();
			if (accountEntries.isEmpty()) {
				return null;
			} else if (accountEntries.size() > 1) {
				logWarning("Found multiple owners for " + folder + ". Please go to web portal to resolve this issue.");
			}
			Object[] accountEntry = accountEntries.iterator().next();
			return new AccountInfo((String) accountEntry[0], (String) accountEntry[1]);
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			rolledBack = true;
			throw e;
		} finally {
			if (!rolledBack) {
				sProvider.commit(session);
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Returns the organizationOID column of the folder's owner account. It is null when no owner
	 * exists or when the owner has no organization. The folder is used as passed, without
	 * resolveTopFolder.
	 */
	@Override
	public String getFolderOwnerOrganizationOID(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		boolean rolledBack = false;
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.organizationOID FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element = ?");
			query.addScalar("organizationOID", StringType.INSTANCE);
			query.setParameter(1, encodeParameter(FolderPermission.owner(folder).getId()));
			query.setCacheable(true);
			query.setMaxResults(2);
			Collection<String> accountEntries = query.list();
			if (accountEntries.isEmpty()) {
				return null;
			} else if (accountEntries.size() > 1) {
				logWarning("Found multiple owners for " + folder + ": "
						+ accountEntries + ". Please go to web portal to resolve this issue.");
			}
			return accountEntries.iterator().next();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			rolledBack = true;
			throw e;
		} finally {
			if (!rolledBack) {
				sProvider.commit(session);
			}
			Profiling.end(pe);
		}
	}

	/**
	 * If folder is a metafolder or is a subfolder we need to resolve to the rootfolder first.
	 *
	 * @param folder 
	 * @return resolved folder for owner
	 */
	private static FolderInfo resolveTopFolder(FolderInfo folder) {
			// A meta folder is first replaced by its content folder, and a subfolder by its top
			// folder when one is known; a plain folder comes back unchanged.
			if(folder.isMetaFolder()) {
				folder = folder.lookupContentFolderInfo();
			}
			if (folder.isSubFolder()) {
				FolderInfo rootFolder = folder.getTopFolder();
				if (rootFolder != null) {
					folder = rootFolder;
				}
			}
			return folder;
	}

	/**
	 * Returns the owner's username. As in getFolderOwnerId, the folder is not resolved to its top
	 * folder.
	 */
	@Override
	public String getFolderOwnerName(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		boolean rolledBack = false;
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.username FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element = ?");
			query.addScalar("username", StringType.INSTANCE);
			query.setParameter(1, encodeParameter(FolderPermission.owner(folder).getId()));
			query.setCacheable(true);
			query.setMaxResults(2);
			Collection<String> accountEntries = query.list();
			if (accountEntries.isEmpty()) {
				return null;
			} else if (accountEntries.size() > 1) {
				logWarning("Found multiple owners for " + folder + ": "
						+ accountEntries + ". Please go to web portal to resolve this issue.");
			}
			return accountEntries.iterator().next();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			rolledBack = true;
			throw e;
		} finally {
			if (!rolledBack) {
				sProvider.commit(session);
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Returns the owner's display name via findOwnerOfFolder. When there is no owner and the
	 * folder is federated, the first account holding the federated-owner permission is used
	 * instead; otherwise the result is null.
	 */
	@Override
	public String getFolderOwnerDisplayName(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo");
		Account account = findOwnerOfFolder(folder);
		if (account != null) {
			return account.getDisplayName();
		}
		// If nobody owns an folder, check if folder is a federated folder.
		if (dProvider.getFolderSettingsDAO().isStoredInFederation(folder)) {
			// Then get owner/connecter from federated folder instead
			Collection<Account> accounts = findAllWithPermission(FolderPermission
					.get(folder, AccountPermission.FEDERATED_OWNER));
			if (accounts.isEmpty()) {
				logFine("Sender/Owner of federated " + folder + " not found");
			} else if (accounts.size() > 1) {
				logFine("Found multiple possible senders/owners of federated "
						+ folder + ": " + accounts);
			}
			if (accounts.size() >= 1) {
				return accounts.iterator().next().getDisplayName();
			}
		}
		return null;
	}

	/**
	 * Returns the owner account's jsonData column, read directly without loading the entity.
	 */
	@Override
	public String getFolderOwnerJsonData(FolderInfo folder) {
		Reject.ifNull(folder, "FolderInfo is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		boolean rolledBack = false;
		try {
			SQLQuery query = session.createSQLQuery("SELECT a.jsonData FROM Account AS a JOIN Account_permissions AS p ON p.Account_oid = a.oid WHERE p.element = ?");
			query.addScalar("jsonData", StringType.INSTANCE);
			query.setParameter(1, encodeParameter(FolderPermission.owner(folder).getId()));
			query.setCacheable(true);
			query.setMaxResults(2);
			Collection<String> accountEntries = query.list();
			if (accountEntries.isEmpty()) {
				return null;
			} else if (accountEntries.size() > 1) {
				logWarning("Found multiple owners for " + folder + ": "
						+ accountEntries + ". Please go to web portal to resolve this issue.");
			}
			return accountEntries.iterator().next();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			rolledBack = true;
			throw e;
		} finally {
			if (!rolledBack) {
				sProvider.commit(session);
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Loads every account with its lazy collections forced, so memory use grows with the number of
	 * accounts.
	 */
	@Override
	public Collection<Account> findAllAccounts() {
		ProfilingEntry pe = Profiling.start();

		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			cr.from(Account.class);
			Query<Account> q = session.createQuery(cr).setCacheable(true);
			accounts = q.list();

			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	@Override
	public Collection<Account> findAllWithoutBasePath() {
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Collection<Account> accounts = new ArrayList<>(0);
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			// Only accounts without a basePath are returned.
			Path<Object> field = root.get("basePath");
			Predicate p = cb.isNull(field);
			cr.where(p);
			Query<Account> q = session.createQuery(cr).setCacheable(true);
			accounts = q.list();

			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * @return the base paths of all accounts that have one
	 */
	@Override
	public List<String> listBasePaths() {
		// HQL projection of the basePath column; accounts without one are excluded.
		Session session = sProvider.beginSession();
		try {
			List<String> accounts = session.createQuery(
				"SELECT a.basePath FROM Account AS a WHERE a.basePath IS NOT NULL"
			).list();
			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		}
	}

	/**
	 * A null organization passes null to countMembers, and the long result is narrowed to int.
	 */
	@Override
	public int countInOrganization(Organization organization) {
		String organizationOID = null;
		if (organization != null) {
			organizationOID = organization.getOID();
		}
		return (int) dProvider.getOrganizationDAO().countAccounts(organizationOID);
	}

	/**
	 * Case-insensitive ends-with match on ldapDN, counting what findAllByKeyword lists. A null
	 * dnpart produces the pattern %null.
	 */
	@Override
	public int countByLdapDNSuffix(String dnpart) {
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			Predicate p = cb.like(
				cb.lower(root.<String> get("ldapDN")),
				("%" + dnpart).toLowerCase());
			cr.where(p);
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();

			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Counts the organization's accounts other than selfAccount. The OID is compared with LIKE on
	 * lower-cased values and no wildcards, so it acts as a case-insensitive equality. A null count
	 * is treated as 0.
	 */
	private int countOtherOrganizationUsers(Organization organization,
		Account selfAccount)
	{
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			Predicate p1 = cb.and(
					cb.notEqual(root.get("oid"), selfAccount.getOID()),
					cb.like(
							cb.lower(root.<String> get("organizationOID")),
							organization.getOID().toLowerCase())
					);
			cr.where(p1);
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.uniqueResult();
			int countValue = 0;
			if (count != null) {
				countValue = count.intValue();
			}

			sProvider.commit(session);
			return countValue;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Counts all accounts, with no date or pro restriction.
	 */
	@Override
	public int countTotal() {
		return countCreatedBetween(null, null, false);
	}

	/**
	 * Delegates with pro set, so only accounts flagged proUser are counted.
	 */
	@Override
	public int countProUsers() {
		return countCreatedBetween(null, null, true);
	}

	/**
	 * Return the number of local accounts created between given dates.
	 * 
	 * @param fromDate
	 * @param toDate
	 * @param pro
	 *            count only pro users
	 * @return
	 */
	@Override
	public int countCreatedBetween(Date fromDate, Date toDate, boolean pro) {
		// Each bound is optional and inclusive on registerDate. With both bounds null and pro
		// false, no predicate is added and every account is counted.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			List<Predicate> predicateList = new ArrayList<>();
			if (fromDate != null) {
				Predicate fromPredicate = cb.greaterThanOrEqualTo(root.<Date> get("registerDate"), fromDate);
				predicateList.add(fromPredicate);
			}
			if (toDate != null) {
				Predicate toPredicate = cb.lessThanOrEqualTo(root.<Date> get("registerDate"), toDate);
				predicateList.add(toPredicate);
			}
			if (pro) {
				Predicate proPredicate = cb.equal(root.<Boolean> get("proUser"), true);
				predicateList.add(proPredicate);
			}
			cr.where(predicateList.toArray(new Predicate[0]));
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();

			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Return the number of accounts on the server whose subscription is still
	 * valid.
	 * 
	 * @param serverInfo
	 * @return
	 */
	@Override
	public int countValidOnServer(ServerInfo serverInfo) {
		// Counts accounts on the server whose validTill is now or later. Accounts with no
		// validTill fail the SQL comparison and are not counted.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			Path<Date> validTill = root.get("osSubscription").get("validTill");
			Predicate currentDatePredicate = cb.greaterThanOrEqualTo(
					validTill, new Date());
			Predicate serverPredicate = cb.equal(root.get("server"), serverInfo);
			cr.where(cb.and(currentDatePredicate, serverPredicate));
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();

			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Return the number of accounts that logged in between given dates.
	 * 
	 * @param fromDate
	 * @param toDate
	 * @param pro
	 *            count only pro users
	 * @return
	 */
	@Override
	public int countLoggedInBetween(Date fromDate, Date toDate, boolean pro) {
		// Same as countCreatedBetween, but the inclusive bounds apply to lastLoginDate. Accounts
		// without a login date drop out whenever a bound is set.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			List<Predicate> predicateList = new ArrayList<>();
			if (fromDate != null) {
				Predicate fromPredicate = cb.greaterThanOrEqualTo(root.<Date> get("lastLoginDate"), fromDate);
				predicateList.add(fromPredicate);
			}
			if (toDate != null) {
				Predicate toPredicate = cb.lessThanOrEqualTo(root.<Date> get("lastLoginDate"), toDate);
				predicateList.add(toPredicate);
			}
			if (pro) {
				Predicate proPredicate = cb.equal(root.<Boolean> get("proUser"), true);
				predicateList.add(proPredicate);
			}
			cr.where(predicateList.toArray(new Predicate[0]));
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();

			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Count all accounts that are members of the group.
	 * 
	 * @param group
	 * @return
	 */
	@Override
	public int countInGroup(Group group) {
		// Counts accounts that have a direct groups association with this group's OID.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			Join<Account, Group> join = root.join("groups");
			cr.select(cb.count(root));
			Predicate predicate = cb.equal(join.get("oid"), group.getOID());
			cr.where(predicate);
			Query<Long> q = session.createQuery(cr);
			Long count = q.getSingleResult();
			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Count all accounts with the supplied server.
	 *
	 * @param server
	 * @return
	 */
	@Override
	public int countByServer(ServerInfo server) {
		// Counts accounts whose server equals the given ServerInfo, using entity comparison.
		ProfilingEntry pe = Profiling.start();
		Reject.ifNull(server, "ServerInfo");
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			Path<ServerInfo> field = root.get("server");
			cr.select(cb.count(root));
			Predicate predicate = cb.equal(field, server);
			cr.where(predicate);
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();
			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Count all accounts whose base path starts with the supplied storage path.
	 *
	 * @param prefix The storage path
	 * @return
	 */
	@Override
	public int countByStorage(StoragePath prefix) {
		ProfilingEntry pe = Profiling.start();
		Reject.ifNull(prefix, "StoragePath");
		Reject.ifBlank(prefix.getPath(), "StoragePath is blank");
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			// Backslashes are doubled so they match literally where backslash is the LIKE escape
			// character; for example, a path C:\data becomes the pattern C:\\data%.
			Predicate predicate = cb.like(
				root.get("basePath"),
				prefix.getPath().replace("\\", "\\\\") + "%"
			);
			cr.where(predicate);
			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long count = q.getSingleResult();
			sProvider.commit(session);
			return count.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Runs up to four kinds of query: email and organization-name lookups for the free text, a
	 * native permission lookup, and then a count query and a paged list query built from the same
	 * predicates. The total count is written back into filter.maxResults, so the call changes the
	 * filter object. Ordering uses the requested property, preceded by a rank for name-match
	 * quality when text is searched without an explicit sort.
	 */
	@Override
	@SuppressWarnings("unchecked")
	public List<Account> findByFilter(AccountFilterModel filter) {
		Reject.ifNull(filter, "Filter model is null");
		ProfilingEntry pe = Profiling.start();
		List<Account> accounts = new ArrayList<>(0);
		Session session = sProvider.beginSession();
		try {
			// Find all accounts.
			CriteriaBuilder cb = session.getCriteriaBuilder();

			// Does the query contain username search words.
			List<String> usernameAccountOIDs = null;
			List<String> organizationAccountOIDs = null;
			// Queries that normalize to one character or less skip the email and organization
			// lookups.
			if (StringUtils.isNotBlank(filter.getQueryname())
					&& NameMatcher.normalizeWord(filter.getQueryname()).length() > 1) {

				String searchText = containsPattern(filter.getQueryname());
				Query emailQuery = session.createQuery("SELECT a.oid FROM Account AS a JOIN a.emails AS e WHERE e LIKE ?1 ESCAPE '!'");
				emailQuery.setParameter(1, searchText);
				// Each lookup is capped at 1999 OIDs, which later go into IN lists.
				emailQuery.setMaxResults(1999);
				usernameAccountOIDs = emailQuery.list();

				Query organizationQuery = session.createQuery("SELECT o.oid FROM Organization AS o WHERE o.name LIKE ?1 ESCAPE '!'");
				organizationQuery.setParameter(1, searchText);
				organizationQuery.setMaxResults(1999);
				organizationAccountOIDs = organizationQuery.list();
			}

			List<String> permAccountOIDs = null;
			// Do we have a permission filter
			String[] filterByPermission = filter.getFilterByPermission();
			// Permission filters are combined with OR and, when there is more than one, grouped so
			// that only accounts matching as many rows as there are filters remain. Example for
			// two filters: p.element LIKE ? OR p.element LIKE ? GROUP BY p.Account_oid HAVING
			// COUNT(*) = 2. Each value is bound with a leading %, so it matches permission ids
			// ending in it.
			if (filterByPermission != null && filterByPermission.length > 0
					&& StringUtils.isNotBlank(filterByPermission[0])) {

				StringBuilder builder = new StringBuilder();
				builder.append("SELECT p.Account_oid FROM Account_permissions AS p WHERE ");
				for (int i = 0; i < filterByPermission.length; i++) {
					builder.append("p.element LIKE ? ");
					if (i < filterByPermission.length - 1) {
						builder.append("OR ");
					}
				}
				if (filterByPermission.length > 1) {
					builder.append("GROUP BY p.Account_oid ");
					builder.append("HAVING COUNT(*) = ");
					builder.append(filterByPermission.length);
				}

				SQLQuery permQuery = session.createSQLQuery(builder.toString());
				for (int i = 0; i < filterByPermission.length; i++) {
					if (StringUtils.isBlank(filterByPermission[i])) {
						throw new IllegalArgumentException("Permission filter is empty/null");
					}
					permQuery.setParameter(i + 1, "%" + filterByPermission[i]);
				}
				permAccountOIDs = permQuery.list();
			}

			// Is a reseller, but no org-admin
			if (filter.isReseller() && !filter.isMemberOfAnyOrganization()
					&& StringUtils.isBlank(filter.getMemberOfOrganizationOID())
					&& filter.getAdminOfOrganizationOIDs() == null) {
				// This shortcut returns an empty list before any count is taken, so
				// filter.maxResults is left unchanged.
				return accounts;
			}

			// The count query and the list query each need their own Root, so the predicates are
			// built twice from the same inputs.
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> countRoot = cr.from(Account.class);
			cr.select(cb.count(countRoot));

			List<Predicate> predicateList = buildFilterPredicates(cb, countRoot, filter,
					usernameAccountOIDs, organizationAccountOIDs, permAccountOIDs);

			cr.where(predicateList.toArray(new Predicate[0]));
			Query<Long> q = session.createQuery(cr).setCacheable(true);

			// get total count without limits
			int fullSize = (int) (long) q.getSingleResult();

			CriteriaQuery<Account> listQ = cb.createQuery(Account.class);
			Root<Account> listRoot = listQ.from(Account.class);
			predicateList = buildFilterPredicates(cb, listRoot, filter, usernameAccountOIDs,
					organizationAccountOIDs, permAccountOIDs);
			listQ.where(predicateList.toArray(new Predicate[0]));

			final String defaultSorting = "username";
			String sortProperty = StringUtils.isNotBlank(filter.getSortingProperty())
					? filter.getSortingProperty() : defaultSorting;
			Path<?> sortPath = listRoot;
			// Dotted sort properties walk nested paths; for example, osSubscription.validTill
			// becomes root.get(osSubscription).get(validTill).
			for (String sortSegment : sortProperty.split("\\.")) {
				sortPath = sortPath.get(sortSegment);
			}
			Order primarySort = filter.isSortingAscending() ? cb.asc(sortPath)
					: cb.desc(sortPath);

			// Free-text search without explicit sort: rank exact name matches
			// first, then prefix, word prefix and substring matches.
			List<String> matchWords = StringUtils.isNotBlank(filter.getQueryname())
					&& StringUtils.isBlank(filter.getSortingProperty())
							? NameMatcher.splitWords(filter.getQueryname())
							: Collections.emptyList();
			// Rank 0 means every word equals a name field, 1 that every word starts one, 2 that
			// every word starts a word inside one, 3 that every word is contained, and 4 anything
			// else. Example for the query ann: username ann ranks 0, annabel ranks 1 and joanne
			// ranks 3. The requested sort breaks ties within a rank.
			if (!matchWords.isEmpty()) {
				Expression<Integer> rank = cb.<Integer> selectCase()
						.when(nameMatches(cb, listRoot, matchWords, IDENTITY_PATTERN, false), 0)
						.when(nameMatches(cb, listRoot, matchWords, STARTS_WITH_PATTERN, false), 1)
						.when(wordPrefixMatches(cb, listRoot, matchWords), 2)
						.when(nameMatches(cb, listRoot, matchWords, CONTAINS_PATTERN, false), 3)
						.otherwise(4);
				listQ.orderBy(cb.asc(rank), primarySort);
			} else {
				listQ.orderBy(primarySort);
			}

			Query<Account> lq = session.createQuery(listQ).setCacheable(true);
			// Paging applies only when maxResults is positive. The sublist cut below trims the
			// list if the query returns more rows than requested.
			if (filter.getMaxResults() > 0) {
				lq.setFirstResult(filter.getOffset());
				lq.setMaxResults(filter.getMaxResults());
			}
			accounts = lq.list();
			if (filter.getMaxResults() > 0 && accounts.size() > filter.getMaxResults()) {
				if (isFine()) {
					logFine("Cutting down search result for " + filter);
				}
				accounts = accounts.subList(0, filter.getMaxResults());
			}

			// total matching count
			filter.setMaxResults(fullSize);

			// At this point filter.maxResults holds the full matching count computed before
			// paging.
			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			for (Account account : accounts) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	/**
	 * Every word must match firstname, surname or username - optionally also
	 * the title - with the pattern built by patternOf.
	 */
	private Predicate nameMatches(CriteriaBuilder cb, Root<Account> root,
			List<String> words, UnaryOperator<String> patternOf, boolean withTitle) {
		// All words must match (AND), each in any one of the fields (OR). Example for the words
		// ann and lee with CONTAINS_PATTERN: firstname Ann with surname Leeds matches, but
		// firstname Ann with no field containing lee does not. Fields are lower-cased, and ! is
		// the escape character.
		List<Predicate> wordPredicates = new ArrayList<>();
		for (String word : words) {
			String searchText = patternOf.apply(searchPattern(word));
			List<Predicate> namePredicates = new ArrayList<>();
			namePredicates.add(cb.like(cb.lower(root.get("firstname")), searchText, '!'));
			namePredicates.add(cb.like(cb.lower(root.get("surname")), searchText, '!'));
			namePredicates.add(cb.like(cb.lower(root.get("username")), searchText, '!'));
			if (withTitle) {
				namePredicates.add(cb.like(cb.lower(root.get(TITLE_PROPERTY)), searchText, '!'));
			}
			wordPredicates.add(cb.or(namePredicates.toArray(new Predicate[0])));
		}
		return cb.and(wordPredicates.toArray(new Predicate[0]));
	}

	/**
	 * Every word must begin a word-start in firstname, surname, or username.
	 */
	private Predicate wordPrefixMatches(CriteriaBuilder cb, Root<Account> root, List<String> words) {
		// Same AND-of-ORs structure as nameMatches, except that each field test is built by
		// wordStartsWith instead of a single LIKE.
		Predicate[] wordPredicates = new Predicate[words.size()];
		for (int i = 0; i < words.size(); i++) {
			String term = searchPattern(words.get(i));
			wordPredicates[i] = cb.or(
					wordStartsWith(cb, cb.lower(root.get("firstname")), term),
					wordStartsWith(cb, cb.lower(root.get("surname")), term),
					wordStartsWith(cb, cb.lower(root.get("username")), term));
		}
		return cb.and(wordPredicates);
	}

	/**
	 * The filter predicate list shared by the count and the list query.
	 */
	private List<Predicate> buildFilterPredicates(CriteriaBuilder cb, Root<Account> root,
			AccountFilterModel filter, List<String> usernameAccountOIDs,
			List<String> organizationAccountOIDs, List<String> permAccountOIDs)
	{
		// Returns a list of conditions that the caller ANDs together. Each call creates new
		// predicates bound to the given root.
		List<Predicate> predicateList = new ArrayList<>();
		if (StringUtils.isNotBlank(filter.getUsername())) {
			// The username filter is a prefix match.
			String searchUsername = searchPattern(filter.getUsername()) + "%";
			predicateList.add(cb.like(cb.lower(root.<String> get("username")), searchUsername, '!'));
		}
		// The free text is an OR over many sources: username, firstname and surname substrings,
		// the exact OID, notes, jsonData, accounts whose email matched, and accounts of
		// organizations whose name matched. For queries of several words, the all-words check also
		// searches the title.
		if (StringUtils.isNotBlank(filter.getQueryname())) {
			String needle = containsPattern(filter.getQueryname());
			List<Predicate> nameOr = new ArrayList<>();
			nameOr.add(cb.like(cb.lower(root.<String> get("username")), needle, '!'));
			nameOr.add(cb.equal(root.get("oid"), filter.getQueryname()));
			nameOr.add(cb.like(cb.lower(root.<String> get("firstname")), needle, '!'));
			nameOr.add(cb.like(cb.lower(root.<String> get("surname")), needle, '!'));

			// every search word must match a name or the title
			List<String> matchWords = queryWords(filter.getQueryname());
			if (matchWords.size() > 1) {
				nameOr.add(nameMatches(cb, root, matchWords, CONTAINS_PATTERN, true));
			}
			nameOr.add(cb.like(cb.lower(root.<String> get("notes")), needle, '!'));
			nameOr.add(cb.like(cb.lower(root.<String> get("jsonData")), needle, '!'));
			if (usernameAccountOIDs != null && !usernameAccountOIDs.isEmpty()) {
				nameOr.add(root.get("oid").in(usernameAccountOIDs));
			}
			if (organizationAccountOIDs != null && !organizationAccountOIDs.isEmpty()) {
				nameOr.add(root.get("organizationOID").in(organizationAccountOIDs));
			}
			predicateList.add(cb.or(nameOr.toArray(new Predicate[0])));
		}
		if (permAccountOIDs != null) {
			if (permAccountOIDs.isEmpty()) {
				// When a permission filter matched nobody, the OID is required to equal the fixed
				// string NON_EXISTING_ACCOUNT_ID instead of using an empty IN list. A null list
				// means there is no permission filter at all.
				predicateList.add(cb.equal(root.get("oid"), "NON_EXISTING_ACCOUNT_ID"));
			} else {
				predicateList.add(root.get("oid").in(permAccountOIDs));
			}
		}

		// Without a member-of organization OID or administered organizations, only accounts with
		// a null organizationOID are listed.
		if (filter.getMemberOfOrganizationOID() == null
				&& filter.getAdminOfOrganizationOIDs() == null) {
			predicateList.add(cb.isNull(root.get("organizationOID")));
		}

		List<Predicate> orgList = new ArrayList<>();
		// Organization conditions are ORed together: the member-of organization, unless any
		// organization is allowed, and each administered organization.
		if (!filter.isMemberOfAnyOrganization() && filter.getMemberOfOrganizationOID() != null) {
			orgList.add(cb.equal(root.<String> get("organizationOID"),
					filter.getMemberOfOrganizationOID()));
		}
		if (filter.getAdminOfOrganizationOIDs() != null) {
			for (String id : filter.getAdminOfOrganizationOIDs()) {
				orgList.add(cb.equal(root.<String> get("organizationOID"), id));
			}
		}
		if (!orgList.isEmpty()) {
			predicateList.add(cb.or(orgList.toArray(new Predicate[0])));
		}
		if (filter.isProUsersOnly()) {
			Predicate predicate = cb.equal(root.<Boolean> get("proUser"), true);
			predicateList.add(predicate);
		}
		// An account counts as disabled when either of its subscription's disable dates is set.
		if (filter.isDisabledOnly()) {
			Path<Date> field1 = root.get("osSubscription")
					.get("disabledExpirationDate");
			Predicate p1 = cb.isNotNull(field1);
			Path<Date> field2 = root.get("osSubscription")
					.get("disabledUsageDate");
			Predicate p2 = cb.isNotNull(field2);
			predicateList.add(cb.or(p1, p2));
		}
		// activated is a nullable filter: TRUE requires the column to be set, FALSE requires it to
		// be null, and null skips the filter.
		if (filter.getActivatedOnly() != null) {
			if (Boolean.TRUE.equals(filter.getActivatedOnly())) {
				Path<Object> activated = root.get("activated");
				Predicate activatedNotNull = cb.isNotNull(activated);
				predicateList.add(activatedNotNull);
			} else {
				Path<Object> activated = root.get("activated");
				Predicate activatedNull = cb.isNull(activated);
				predicateList.add(activatedNull);
			}
		}
		// Expired means validTill is set and lies before now; not expired means there is no
		// validTill or it has not yet passed.
		if (filter.getExpiredOnly() != null) {
			Path<Date> validTill = root.get("osSubscription").get("validTill");
			if (Boolean.TRUE.equals(filter.getExpiredOnly())) {
				Predicate notNull = cb.isNotNull(validTill);
				Predicate lessThan = cb.lessThan(validTill, new Date());
				predicateList.add(notNull);
				predicateList.add(lessThan);
			} else {
				Predicate isNull = cb.isNull(validTill);
				Predicate greaterThanOrEqualTo = cb.greaterThanOrEqualTo(validTill, new Date());
				predicateList.add(cb.or(isNull, greaterThanOrEqualTo));
			}

		}
		return predicateList;
	}

	/**
	 * Returns the accounts of one server. serverId may be null.
	 */
	@Override
	public Collection<Account> findPage(String serverId, int start, int max) {
		// Returns the accounts of one server id or, when the id is null, those without a server;
		// start and max apply only when positive. Entities are read-only, and CacheMode.GET lets
		// Hibernate read from the second-level cache without writing to it. The previous cache
		// mode is restored afterwards, and an error while restoring it is ignored.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();

		List<Account> accounts = new ArrayList<>();
		CacheMode previousCacheMode = session.getCacheMode();
		try {
			session.setCacheMode(CacheMode.GET);
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			if (serverId == null) {
				cr.where(cb.isNull(root.get("server")));
			} else {
				cr.where(cb.equal(root.get("server").get("id"), serverId));
			}

			Query<Account> q = session.createQuery(cr).setReadOnly(true).setCacheable(true);
			if (start > 0) {
				q.setFirstResult(start);
			}
			if (max > 0) {
				q.setMaxResults(max);
			}
			accounts = q.list();
			Profiling.end(pe);
			for (Account acc : accounts) {
				loadLazyCollections(acc);
			}

			sProvider.commit(session);
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			try {
				session.setCacheMode(previousCacheMode);
			} catch (RuntimeException e) {
			}
			for (Account acc : accounts) {
				acc.convertCollections();
			}

			Profiling.end(pe);
		}
	}

	@Override
	public Account findByAlias(String alias) {
		// Looks for the account whose lower-cased jsonData contains the trimmed, lower-cased
		// alias. What happens with several matches is decided by uniqueResult.
		Reject.ifNull(alias, "String is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		Account account = null;
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Predicate p = cb.like(
				cb.lower(root.<String> get("jsonData")),
				("%" + alias.trim() + "%").toLowerCase());
			cr.where(p);

			Query<Account> q = session.createQuery(cr).setCacheable(true);
			account = uniqueResult(q);
			loadLazyCollections(account);

			sProvider.commit(session);
			return account;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			if (account != null) {
				account.convertCollections();
			}
			Profiling.end(pe);
		}
	}

	@Override
	public Collection<Account> findAllByDomain(String domain) {
		// Same jsonData substring search, returning all matches. Collections are converted inside
		// the try before returning.
		Reject.ifNull(domain, "String is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Account> cr = cb.createQuery(Account.class);
			Root<Account> root = cr.from(Account.class);
			Predicate p = cb.like(
				cb.lower(root.<String> get("jsonData")),
				("%" + domain.trim() + "%").toLowerCase());
			cr.where(p);

			Query<Account> q = session.createQuery(cr).setCacheable(true);
			Collection<Account> accounts = q.list();

			for (Account account : accounts) {
				loadLazyCollections(account);
			}

			sProvider.commit(session);

			for (Account account : accounts) {
				account.convertCollections();
			}
			return accounts;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	@Override
	public int countMatching(String partOfJson) {
		// Counts accounts whose jsonData contains the trimmed text, ignoring case.
		Reject.ifNull(partOfJson, "String is null");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			CriteriaBuilder cb = session.getCriteriaBuilder();
			CriteriaQuery<Long> cr = cb.createQuery(Long.class);
			Root<Account> root = cr.from(Account.class);
			cr.select(cb.count(root));
			Predicate p = cb.like(
				cb.lower(root.<String> get("jsonData")),
				("%" + partOfJson.trim() + "%").toLowerCase());
			cr.where(p);

			Query<Long> q = session.createQuery(cr).setCacheable(true);
			Long countResult = q.getSingleResult();

			sProvider.commit(session);
			return countResult.intValue();
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}
	
	@Override
	public Collection<String> listAllLicenseKeyFiles() {
		// Returns the distinct entries of every account's licenseKeyFileList collection.
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			Query<String> q = session.createQuery("SELECT DISTINCT lic from Account a inner join a.licenseKeyFileList lic");
			q.setCacheable(true);
			Collection<String> result = q.list();
			sProvider.commit(session);
			return result;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}


	/**
	 * The OID is the identifier the base DAO uses for an Account.
	 */
	protected String getIdOfClass(Account a) {
		return a.getOID();
	}

	/**
	 * The empty loops only touch each lazy collection, including every group's permissions, so
	 * Hibernate loads them while the session is still open. Callers can then use the account after
	 * the session ends without triggering lazy loads.
	 */
	private void loadLazyCollections(Account account) {
		if (account != null) {
			// Iterating over lazy loaded collection.
			for (MemberInfo info : account.getDevices()) {
			}
			for (Permission p : account.getPermissions()) {
			}
			for (String lick : account.getLicenseKeyFiles()) {
			}
			for (Group g : account.getGroups()) {
				for (Permission gp : g.getPermissions()) {
				}
			}
			for (String email : account.getEmails()){
			}
			for (String email : account.getEmails()){
			}
			for (Map.Entry<?, ?> t : account.getTokens().entrySet()) {
			}
		}
	}

	public Account reloadByID(String oid) {
		// Drops the cached instance first so findByID reads through the session. Unlike findByOid,
		// it does not force a second-level cache refresh.
		Reject.ifBlank(oid, "OID is blank");
		oidCache.invalidate(oid);
		return findByID(oid);
	}

	/**
	 * Clears the OID entry and every folder-owner entry whose owner has this OID; the database is
	 * not touched.
	 */
	public void invalidateAccount(String oid) {
		oidCache.invalidate(oid);
		folderOwnerCache.invalidateEntry(a -> {
			return oid.equals(a.getOID());
		});
	}

	@Override
	public void detachGroup(Group group) {
		// Removes the group from every account that has it.
		updateAccountTables("DELETE FROM Account_Groups WHERE AGroup_oid = ?", group.getOID());
	}

	@Override
	public void detachServer(ServerInfo server) {
		// Accounts served by this server lose their server link.
		updateAccountTables("UPDATE Account SET serverInfo_id = NULL WHERE serverInfo_id = ?",
			server.getId());
	}

	@Override
	public void removeServerReferences(ServerInfo server) {
		// Drops the tokens the accounts hold for this server.
		updateAccountTables("DELETE FROM Account_tokens WHERE serviceInfo_id = ?", server.getId());
	}

	/**
	 * Runs one native update with a single parameter in its own transaction and then drops the
	 * local caches, whose accounts may still show the old rows.
	 */
	private int updateAccountTables(String sql, String value) {
		Reject.ifBlank(value, "Value is blank");
		ProfilingEntry pe = Profiling.start();
		Session session = sProvider.beginSession();
		try {
			int changed = session.createNativeQuery(sql)
				.addSynchronizedEntityClass(Account.class)
				.setParameter(1, value)
				.executeUpdate();
			sProvider.commit(session);
			invalidateAllCaches();
			return changed;
		} catch (RuntimeException e) {
			sProvider.rollback(session);
			throw e;
		} finally {
			Profiling.end(pe);
		}
	}

	/**
	 * Clears both local caches; Hibernate's own caches and AccountCaches are left as they are.
	 */
	public void invalidateAllCaches() {
		oidCache.invalidateAll();
		folderOwnerCache.invalidateAll();
	}

	
	// Listener support *******************************************************
	
	@Override
	public void addListener(AccountListener listener) {
		// Listeners added here receive events directly or through flushListeners, depending on
		// whether a scheduler was given.
		if (listenerSupport != null) {
			ListenerSupportFactory.addListener(listenerSupport, listener);
		}
	}

	@Override
	public void removeListener(AccountListener listener) {
		if (listenerSupport != null) {
			ListenerSupportFactory.removeListener(listenerSupport, listener);
		}
	}

	// Generic DAO methods ****************************************************

	@Override
	public Account getById(String id) {
		return findByID(id);
	}
}
