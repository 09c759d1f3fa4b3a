package de.prinonor.powerfolder.server.web.api;

import de.prinonor.powerfolder.ConfigurationEntry;
import de.prinonor.powerfolder.ConfigurationServerEntry;
import de.prinonor.powerfolder.StatusCode;
import de.prinonor.powerfolder.clientserver.AccountFilterModel;
import de.prinonor.powerfolder.clientserver.GroupFilterModel;
import de.prinonor.powerfolder.light.FolderInfo;
import de.prinonor.powerfolder.light.FolderInfoFactory;
import de.prinonor.powerfolder.security.Account;
import de.prinonor.powerfolder.security.AdminPermission;
import de.prinonor.powerfolder.security.Group;
import de.prinonor.powerfolder.security.GroupAdminPermission;
import de.prinonor.powerfolder.security.OrganizationAdminPermission;
import de.prinonor.powerfolder.server.db.NameMatcher;
import de.prinonor.powerfolder.server.util.ServletUtils;
import de.prinonor.powerfolder.server.web.account.TotpUtils;
import de.prinonor.powerfolder.server.web.auth.WebAuth;
import de.prinonor.powerfolder.server.web.core.AccountFilterFactory;
import de.prinonor.powerfolder.util.LoginUtil;
import de.prinonor.powerfolder.util.StringUtils;
import de.prinonor.powerfolder.util.json.AccountJSONConverter;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.function.Predicate;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONWriter;

public class AccountsAPIServlet extends AbstractAPIServlet {
    private final AccountJSONConverter converter;

    /**
     * How a group found by {@link #findAccountsAndGroups} ranks for one search.
     *
     * @param reachesThisFolder whether the shared folder itself is one of the group's
     *            folders.
     * @param folderRank 0 when the group reaches the shared folder's tree, 1 when it has
     *            no folders at all, 2 otherwise.
     * @param nameRank how the query matches the group name; lower sorts first.
     * @see NameMatcher#matchScore
     */
    private record GroupRank(boolean reachesThisFolder, int folderRank, int nameRank, Collection<FolderInfo> folders) {
    }

  public void findAccountsAndGroups(HttpServletRequest request, HttpServletResponse response) throws IOException {
    ServletUtils.prepareRequest(request);

    Account account = getAccount();

    boolean permittedToSeeAccounts = true;

    String organizationOID = account.getOrganizationOID();

    boolean orgRestrict = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ORG_ONLY_ENABLED.getValueBoolean(getController());

    boolean memberRestrict;
    if (orgRestrict && organizationOID != null && !account.hasPermission(AdminPermission.INSTANCE)) {
      // A member of an organisation sees only accounts within the same organisation
      memberRestrict = true;
    } else {
      memberRestrict = false;
    }

    boolean serverAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_SERVER_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());
    boolean orgAdminAccess = ConfigurationServerEntry.SECURITY_PERMISSIONS_ORG_ADMIN_FOLDER_ACCESS.getValueBoolean(getController());

    String query = request.getParameter("query");
    String folderID = request.getParameter("folderID");

    // Subfolders of a folder, memoised per folder.
    Map<FolderInfo, Collection<FolderInfo>> subfolderCache = new HashMap<>();
    Function<FolderInfo, Collection<FolderInfo>> subfoldersOf =
            info -> subfolderCache.computeIfAbsent(info, getDAOProvider().getFolderDAO()::getSubFolders);

    FolderInfo shared = sharedFolder(folderID, request.getParameter("subDirPath"), subfoldersOf);

    if (shared != null && !account.hasAdminPermission(shared)) {
      // A folder the caller does not administer is ignored.
      shared = null;
    }

    logInfo("AccountsAPI#findAccountsAndGroups - called by ["
            + getAccount().getDisplayName() + " @ " + request.getRemoteAddr()
            + "] Username : " + account.getUsername()
            + ", ID : " + account.getOID());

    try {
      JSONWriter jsonWriter = new JSONWriter(response.getWriter());
      jsonWriter.object().key("ResultSet").object().key("Result").array();

      List<Account> nameMatchedAccounts = Collections.emptyList();

      boolean lengthCheckOK = true;
      int minLength = ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_MINIMUM_INPUT_LENGTH.getValueInt(getController());
      if (minLength > 0) {
        lengthCheckOK = StringUtils.isNotBlank(query)
                && query.trim().length() >= minLength;
      }

      if (ConfigurationServerEntry.WEB_INVITE_AUTO_COMPLETE_ENABLED.getValueBoolean(getController()) && lengthCheckOK) {

        if (orgRestrict && account.getOrganizationOID() == null && !account.isAdminOfAnyOrganization()) {
          // Outside any organisation, accounts are only suggested to server admins
          permittedToSeeAccounts = false;
        }

        if (permittedToSeeAccounts || account.hasPermission(AdminPermission.INSTANCE)) {
          AccountFilterModel filterModel = new AccountFilterModel();
          if (StringUtils.isNotBlank(query)) {
            filterModel.setQueryname(query.trim());
          }
          // More results are fetched when some of them may be skipped below.
          int maxResults = shared == null && !serverAdminAccess && !orgAdminAccess ? 10 : 30;
          filterModel.setMaxResults(maxResults);
          if (memberRestrict) {
            // A member of an organisation sees only accounts within the same organisation
            filterModel.setMemberOfOrganizationOID(organizationOID);
          } else if (orgRestrict && organizationOID == null
                  && !account.hasPermission(AdminPermission.INSTANCE)) {
            // An account outside any organisation gets a filter built for it
            AccountFilterFactory factory = new AccountFilterFactory();
            filterModel = factory.createAccountFilter(account, true, filterModel.getQueryname(), null, maxResults);
          }

          List<Account> accounts = getDAOProvider().getAccountDAO().
                  findAccounts(filterModel);

          // Accounts whose shown fields do not match the query are listed after the groups.
          List<Account> fuzzyMatched = new ArrayList<>();

          int counter = 0;
          for (Account accountResult : accounts) {

            if (counter >= 10) {
              break;
            }

            if (accountResult.hasPermission(AdminPermission.INSTANCE) && serverAdminAccess
                    || accountResult.isAdminOfOwnOrganization() && orgAdminAccess) {
              continue;
            }

            if (shared != null) {
              var existingPermission = accountResult.getPermissionFor(shared);

              if (existingPermission != null) {
                continue;
              }
            }

            if (shownFieldsMatch(accountResult, query)) {
              writeAccount(jsonWriter, accountResult);
            } else {
              fuzzyMatched.add(accountResult);
            }

            counter++;
          }

          nameMatchedAccounts = fuzzyMatched;
        }

        // Groups with a permission on the shared folder's tree are fetched first.
        FolderInfo sharedTop = topFolderOf(shared);
        Set<String> groupMemberOIDs = treeGroupOIDs(sharedTop, subfoldersOf);

        List<Group> orderedGroups = new ArrayList<>();
        if (!groupMemberOIDs.isEmpty()) {
            GroupFilterModel groupFilterModel = groupSearchFilter(account, orgRestrict, query);

            List<String> orderedGroupMemberOIDs = new ArrayList<>(groupMemberOIDs);
            if (groupFilterModel.getGroupOIDs() != null) {
              orderedGroupMemberOIDs.retainAll(groupFilterModel.getGroupOIDs());
            }
            for (int offset = 0; offset < orderedGroupMemberOIDs.size() && orderedGroups.size() < 100; offset += 500) {
              groupFilterModel.setGroupOIDs(orderedGroupMemberOIDs.subList(offset, Math.min(orderedGroupMemberOIDs.size(), offset + 500)));
              groupFilterModel.setMaxResults(100 - orderedGroups.size());
              orderedGroups.addAll(getDAOProvider().getGroupDAO().getGroups(groupFilterModel));
            }
        }

        // Then the groups matching the query, without duplicates.
        GroupFilterModel groupSearchFull = groupSearchFilter(account, orgRestrict, query);
        groupSearchFull.setMaxResults(100);
        Set<String> orderedGroupOIDs = new HashSet<>();
        orderedGroups.forEach(group -> orderedGroupOIDs.add(group.getOID()));
        for (Group group : getDAOProvider().getGroupDAO().getGroups(groupSearchFull)) {
            if (orderedGroupOIDs.add(group.getOID())) {
              orderedGroups.add(group);
            }
        }

        // Each group's folders and rank, computed once rather than on every comparison
        // of the sort below.
        Map<String, GroupRank> groupRank = new HashMap<>();
        for (Group group : orderedGroups) {
            Collection<FolderInfo> folders = group.getAllFolders();
            int folderRank = groupMemberOIDs.contains(group.getOID()) ? 0 : topFolderRank(folders, sharedTop);
            groupRank.put(group.getOID(), new GroupRank(
                    shared != null && folders.contains(shared), folderRank,
                    NameMatcher.matchScore(group.getName(), query), folders));
        }

        // Groups already on the shared folder go last; before them, groups in its tree
        // come first, then by name match, then by tree position. Ties keep their order.
        orderedGroups.sort(Comparator
                .comparing((Group group) -> groupRank.get(group.getOID()).reachesThisFolder())
                .thenComparing(group -> groupRank.get(group.getOID()).folderRank() != 0)
                .thenComparingInt(group -> groupRank.get(group.getOID()).nameRank())
                .thenComparingInt(group -> groupRank.get(group.getOID()).folderRank()));

        int counter = 0;
        for (Group groupResult : orderedGroups) {

          if (counter >= 20) {
            break;
          }

          if (shared != null) {
            var existingPermission = groupResult.getPermissionFor(shared);

            if (existingPermission != null) {
              continue;
            }
          }

          jsonWriter.object();
          jsonWriter.key("username");
          jsonWriter.value(groupResult.getName());
          jsonWriter.key("displayName");
          jsonWriter.value(groupResult.getDisplayName());
          jsonWriter.key("OID");
          jsonWriter.value(groupResult.getOID());
          jsonWriter.key("isGroup");
          jsonWriter.value(true);
          Collection<FolderInfo> groupFolders = groupRank.get(groupResult.getOID()).folders();

          // At most three of the group's folders, the shared folder's own tree first.
          jsonWriter.key("folders");
          jsonWriter.value(new JSONArray(shared != null
                  ? folderLabels(groupFolders, sharedTop, query, 3, account::hasReadPermissions)
                  : new ArrayList<>()));
          jsonWriter.key("nFolder");
          jsonWriter.value(groupFolders.size());

          jsonWriter.key("nAccounts");
          jsonWriter.value(getDAOProvider().getAccountDAO().countAccounts(groupResult));

          jsonWriter.key("nAdmins");
          jsonWriter.value(getDAOProvider().getAccountDAO().countAdmins(new GroupAdminPermission(groupResult)));

          jsonWriter.endObject();

          counter++;
        }
      }

      // Accounts whose shown fields did not match the query, last.
      for (Account accountResult : nameMatchedAccounts) {
        writeAccount(jsonWriter, accountResult);
      }

      jsonWriter.endArray();
      jsonWriter.endObject();
      jsonWriter.endObject();

    } catch (JSONException e) {
      throw new IOException(e);
    }

    response.flushBuffer();
  }

  private static void writeAccount(JSONWriter jsonWriter, Account account) throws JSONException {
    jsonWriter.object();
    jsonWriter.key("username");
    jsonWriter.value(account.getUsername());
    jsonWriter.key("email");
    jsonWriter.value(account.getEmail());
    jsonWriter.key("displayName");
    jsonWriter.value(account.getDisplayName());
    jsonWriter.key("OID");
    jsonWriter.value(account.getOID());
    jsonWriter.key("isGroup");
    jsonWriter.value(false);
    jsonWriter.endObject();
  }

  /**
   * Whether every word of the query is found in the account's display name, username or
   * e-mail, each '*'-separated fragment in order.
   */
  static boolean shownFieldsMatch(Account account, String query) {
    for (String word : NameMatcher.splitWords(query)) {
      if (!containsWord(account.getDisplayName(), word)
              && !containsWord(account.getUsername(), word)
              && !containsWord(account.getEmail(), word)) {
        return false;
      }
    }
    return true;
  }

  private static boolean containsWord(String name, String word) {
    if (name == null) {
      return false;
    }
    String inName = name.toLowerCase();
    int from = 0;
    for (String fragment : word.split("\\*", -1)) {
      int end = inName.indexOf(fragment, from);
      if (end < 0) {
        return false;
      }
      from = end + fragment.length();
    }
    return true;
  }

  /**
   * The folder the caller has chosen: the enclosing subfolder when a subfolder path is
   * given and subfolder sharing is enabled, otherwise the top folder itself.
   *
   * @param folderID the top folder's ID, or null when there is none.
   * @param subDirPath the chosen subfolder path, or null.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  private FolderInfo sharedFolder(String folderID, String subDirPath,
                                  Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    if (StringUtils.isBlank(folderID)) {
      return null;
    }
    FolderInfo top = getDAOProvider().getFolderDAO().findByID(folderID);
    if (top == null) {
      // An unknown ID is used as given.
      return FolderInfoFactory.lookupInstance(folderID);
    }
    if (StringUtils.isBlank(subDirPath)
            || !ConfigurationEntry.FOLDER_SHARE_SUBFOLDER_ENABLED.getValueBoolean(getController())) {
      return top;
    }
    return enclosingSharedFolder(top, subDirPath, subfoldersOf);
  }

  /**
   * The subfolder of {@code top} enclosing {@code subDirPath}, falling back to {@code top}
   * when there is none.
   *
   * @param top the chosen top folder.
   * @param subDirPath the path of the chosen subfolder.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  static FolderInfo enclosingSharedFolder(FolderInfo top, String subDirPath,
                                          Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    FolderInfo subfolder = FolderInfo.findEnclosingSubFolder(subfoldersOf.apply(topFolderOf(top)), top, subDirPath);
    return subfolder != null ? subfolder : top;
  }

  /**
   * The group search for the query, built for the account when suggestions are
   * restricted to organisations.
   */
  private static GroupFilterModel groupSearchFilter(Account account, boolean orgRestrict, String query) {
    if (orgRestrict) {
      return new AccountFilterFactory().createGroupFilter(account, query);
    }
    GroupFilterModel groupFilterModel = new GroupFilterModel();
    if (StringUtils.isNotBlank(query)) {
      groupFilterModel.setQueryname(query);
    }
    return groupFilterModel;
  }

  /**
   * The OIDs of the groups with a permission on the shared folder's tree, together with
   * their nested groups.
   *
   * @param sharedTop the shared folder's top folder.
   * @param subfoldersOf the subfolders of a top folder, memoised.
   */
  private Set<String> treeGroupOIDs(FolderInfo sharedTop,
                                    Function<FolderInfo, Collection<FolderInfo>> subfoldersOf) {
    if (sharedTop == null) {
      return Collections.emptySet();
    }
    List<FolderInfo> tree = new ArrayList<>();
    tree.add(sharedTop);
    tree.addAll(subfoldersOf.apply(sharedTop));
    Set<String> groupOIDs = new LinkedHashSet<>();
    for (Group group : getDAOProvider().getGroupDAO().findWithFolderPermission(tree)) {
      groupOIDs.add(group.getOID());
    }
    groupOIDs.addAll(getDAOProvider().getGroupDAO().withNestedGroupOIDs(groupOIDs));
    return groupOIDs;
  }

  private static FolderInfo topFolderOf(FolderInfo folder) {
    if (folder == null) {
      return null;
    }
    return folder.isSubFolder() && folder.getTopFolder() != null
            ? folder.getTopFolder() : folder;
  }

  private static boolean inTreeOf(FolderInfo info, FolderInfo other) {
    return other != null && (other.equals(info) || other.equals(info.getTopFolder()));
  }

  /**
   * A group's rank by where its folders sit: 0 when one of them is in the shared
   * folder's tree, 1 when it has no folders, 2 otherwise.
   */
  static int topFolderRank(Collection<FolderInfo> folders, FolderInfo sharedTop) {
    if (folders.isEmpty()) {
      return 1;
    }
    for (FolderInfo info : folders) {
      if (inTreeOf(info, sharedTop)) {
        return 0;
      }
    }
    return 2;
  }

  /**
   * The displayed folders, the shared folder's own tree first, then the accepted folders
   * named by the query, then any other accepted folders, at most {@code limit}.
   *
   * @param folders the group's folders.
   * @param sharedTop the shared folder's top folder, null when there is none.
   * @param query the typed search string, may be null.
   * @param limit how many labels to return.
   * @param shareableByCaller which folders outside the tree may be listed.
   * @return folder paths.
   */
  static List<String> folderLabels(Collection<FolderInfo> folders, FolderInfo sharedTop,
                                   String query, int limit, Predicate<FolderInfo> shareableByCaller) {
    List<String> words = NameMatcher.splitWords(query);
    List<FolderInfo> tree = new ArrayList<>(limit);
    List<FolderInfo> matching = new ArrayList<>(limit);
    List<FolderInfo> other = new ArrayList<>(limit);
    for (FolderInfo info : folders) {
      if (inTreeOf(info, sharedTop)) {
        tree.add(info);
      } else if (matching.size() < limit) {
        List<FolderInfo> bucket = namedBy(info.getDisplayPath(), words) ? matching : other;
        if (bucket.size() < limit && shareableByCaller.test(info)) {
          bucket.add(info);
        }
      }
      // The tree alone fills the limit.
      if (tree.size() >= limit) {
        break;
      }
    }
    List<String> labels = new ArrayList<>(limit);
    for (List<FolderInfo> group : List.of(tree, matching, other)) {
      for (FolderInfo folder : group) {
        if (labels.size() < limit) {
          labels.add(folder.getDisplayPath());
        }
      }
    }
    return labels;
  }

  private static boolean namedBy(String path, List<String> words) {
    if (path == null) {
      return false;
    }
    String lowerCase = path.toLowerCase();
    for (String word : words) {
      if (lowerCase.contains(word)) {
        return true;
      }
    }
    return false;
  }

    public boolean existsAllowed(HttpServletRequest request,
        HttpServletResponse response)
    {
        return isLoggedIn();
    }

    public void exists(HttpServletRequest request, HttpServletResponse response)
        throws IOException
    {
        final Account callerAccount = getAccount();
        final String username = request.getParameter("username");

        if(StringUtils.isBlank(username)) {
            sendMessageWithStatus(request, response,
                t(request, "api.missing_parameters"), StatusCode.BAD_REQUEST);
        } else {
            logInfo(String.format("AccountsAPI#exists - called by [Account : %s @ %s], Username : %s",
                callerAccount.getDisplayName(), request.getRemoteAddr(),
                username));

            Account result = getDAOProvider().getAccountDAO().findByUsername(username);
            if (result == null) {
                result = getDAOProvider().getAccountDAO().findByEmail(username);
            }
            JSONObject jsonResponse = new JSONObject();

            try {
                jsonResponse.put("exists", result != null);
            } catch (JSONException e) {
                logWarning("AccountsAPI#exists - Error building JSON response");
            }

            sendJSONObject(request, response, jsonResponse);
        }
    }

    public boolean getFoldersAllowed(HttpServletRequest request,
        HttpServletResponse response)
    {
        Account self = getAccount();
        if(Objects.isNull(self)) {
            return false;
        }
        if (self.isFederatedAccount()) {
            // Federated accounts may not list folders
            return false;
        }
        Account account = getRequestedOrOwnAccount(request);
        if (!Objects.equals(self, account)) {
            if (hasServerAdminPermission()) {
                return true;
            }
            if (!self.isAdminOfAnyOrganization() || Objects.isNull(account)
                    || !account.isMemberOfOrganization()) {
                return false;
            }
            return self.hasPermission(OrganizationAdminPermission
                    .of(account.getOrganizationOID()));
        } else {
            if (self.isAdminOfAnyOrganization()
                    && account.isMemberOfOrganization()) {
                return self.hasPermission(OrganizationAdminPermission
                        .of(account.getOrganizationOID()));
            }
            return hasServerAdminPermission();
        }
    }

    public void getFolders(HttpServletRequest request,
        HttpServletResponse response) throws IOException
    {
        Account account = getRequestedOrOwnAccount(request);
        if(Objects.isNull(account)) {
            notFound(request, response, "account");
            return;
        }

        logAPI("AccountsAPI#getFolders - called by [Account %s @ %s] Account : %s", getAccount()
            .getDisplayName(), request.getRemoteAddr(), account);

        try {
            sendResultSet(request, response,
                converter.getFolderPermissions(account, getAccount()));
        }
        catch (JSONException e) {
            logAPI("Couldn't get folders for account %s", account);
            sendMessageWithStatus(request, response, t(request, "api.server_error"),
                StatusCode.INTERNAL_SERVER_ERROR);
        }
    }

    public boolean setup2faAllowed(HttpServletRequest request, HttpServletResponse response) {
      Account caller = getAccount();
      Account account = getRequestedOrOwnAccount(request);
      return Objects.nonNull(caller) && Objects.equals(caller, account);
    }

    public void setup2fa(HttpServletRequest request, HttpServletResponse response) throws Exception {
      final Account account = getRequestedOrOwnAccount(request);
      if (Objects.isNull(account)) {
        logInfo("Attempted MFA setup for a non-existent account.");
        notFound(request, response, "account");
        return;
      }

      String secret = TotpUtils.generateSecret();
      JSONObject jsonResponse = new JSONObject();

      try {
        jsonResponse.put("secret", secret);

        String otpAuthUrl = TotpUtils.buildOtpAuthUri(secret, account.getDisplayName(), ConfigurationServerEntry.WEB_TITLE.getValue(getController()));
        jsonResponse.put("OtpAuthUrl", otpAuthUrl);

        List<String> recoveryPhrase = TotpUtils.generateRecoveryCodes();
        String recoveryPhraseString = String.join(" ", recoveryPhrase);
        String encodedRecoveryPhraseString = LoginUtil.hashAndSalt(recoveryPhraseString.toCharArray());
        int[] indices = new SecureRandom().ints(0, recoveryPhrase.size())
                .distinct()
                .limit(3)
                .sorted()
                .toArray();

        jsonResponse.put("recoveryPhrase", recoveryPhraseString);
        jsonResponse.put("validationIndices", indices);
        jsonResponse.put("encodedRecoveryPhrase", encodedRecoveryPhraseString);

        logInfo(account.getUsername() + ": MFA setup started");
      } catch (JSONException e) {
        logWarning(account.getUsername() + ": Error occurred when building JSON response during MFA setup");
      }

      sendJSONObject(request, response, jsonResponse);
    }

    public boolean toggle2faAllowed(HttpServletRequest request, HttpServletResponse response) {
      Account caller = getAccount();
      Account account = getRequestedOrOwnAccount(request);
      return Objects.nonNull(caller) && Objects.equals(caller, account);
    }

    public void toggle2fa(HttpServletRequest request, HttpServletResponse response) throws IOException {
      final Account account = getRequestedOrOwnAccount(request);
      if (Objects.isNull(account)) {
        logInfo("Attempted MFA toggle for a non-existent account.");
        notFound(request, response, "account");
        return;
      }

      boolean enableMfa = Boolean.parseBoolean(request.getParameter("tfaEnabled"));
      if (enableMfa) {
        String secret = request.getParameter("secret");
        String encodedRecoveryPhrase = request.getParameter("encodedRecoveryPhrase");

        if (StringUtils.isBlank(secret) || StringUtils.isBlank(encodedRecoveryPhrase)) {
          logInfo(String.format("%s: MFA toggle failed. Missing secret or encoded recovery phrase.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.BAD_REQUEST);
          return;
        }

        String totp = request.getParameter("totp");
        if (!Objects.equals(totp, TotpUtils.currentCode(secret))) {
          logInfo(String.format("%s: MFA toggle failed. TOTP verification failed.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.NOT_ACCEPTABLE);
          return;
        }
        account.setTwoFactorAuthenticationToken(secret);
        account.setEncodedRecoveryPhrase(encodedRecoveryPhrase);

        logInfo(String.format("%s: MFA successfully enabled for Account.", account.getUsername()));
      } else {
        boolean isEditingYourself = false;
        Account edittingAccount = WebAuth.getSessionAccount();
        if (edittingAccount != null) {
          isEditingYourself = edittingAccount.getOID().equals(account.getOID());
        }
        if (isEditingYourself && TotpUtils.isMfaRequired(getController(), account)) {
          logInfo(String.format("%s: MFA toggle refused. The account requires two-factor authentication.", account.getUsername()));
          sendMessageWithStatus(request, response, t(request, ""), StatusCode.FORBIDDEN);
          return;
        }
        account.setTwoFactorAuthenticationToken(null);
        account.setEncodedRecoveryPhrase(null);

        logInfo(String.format("%s: MFA successfully disabled for Account.", account.getUsername()));
      }

      getDAOProvider().getAccountDAO().store(account);
      sendMessageWithStatus(request, response, t(request, "api.data_updated"), StatusCode.OK);
    }

    public boolean getGroupsAllowed(HttpServletRequest request, HttpServletResponse response) {
        return ownOrAdministeredAccountAllowed(request);
    }

}
