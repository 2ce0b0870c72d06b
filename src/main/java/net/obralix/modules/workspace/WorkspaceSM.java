/*
 * Runs workspace provisioning as a state machine built on the statemap library. Each public event
 * method on WorkspaceSM records the event name and hands the event to the current state object.
 * That state either moves the machine (exit, an optional owner action, then the new state's entry)
 * or falls back to the shared handlers in Workspace_Default. All 54 state objects are singletons
 * held by the Workspace holder class, so per-machine data lives only in the WorkspaceSM and its
 * WorkspaceImpl owner, which states reach through getOwner. From Unset the flow goes through
 * auth-type lookup and registration, then splits into a managed-device branch ending in
 * ProfileEnabling and a managed-client branch ending in ManagedClientEnrolmentCompleted; block,
 * lock, notify and deviceCompliant are accepted from any state.
 */
package net.obralix.modules.workspace;

import java.io.Serializable;

import statemap.FSMContext;
import statemap.State;
import statemap.StateUndefinedException;
import statemap.TransitionUndefinedException;

import net.obralix.modules.proto.AuthTypeMsg;
import net.obralix.modules.proto.IWorkspaceRestProtocol;
import net.obralix.modules.proto.PolicyMsg;
import net.obralix.modules.proto.RegisterMsg;
import net.obralix.modules.proto.SamlRegisterMsg;
import net.obralix.modules.proto.SessionTokenRegisterMsg;

/**
 * Each instance owns its current state and optional state stack, both inherited from FSMContext,
 * plus its owner. The state classes declare no per-machine fields, so one set of singletons serves
 * every instance.
 */
public class WorkspaceSM extends FSMContext implements Serializable
{
	private static final long serialVersionUID = 0x1L;
	/**
	 * Indexed by state id: each state's position here equals the id given to its constructor in
	 * Workspace. For example, GettingPolicy has id 0xd and sits at index 13. readObject and
	 * valueOf depend on that match, so a new state must be appended both here and in Workspace
	 * with the next id.
	 */
	private static transient WorkspaceImplState [] _States;
	/**
	 * writeObject does not write this field and readObject does not restore it. A deserialized
	 * machine therefore has a null owner until setOwner is called, and any handler that
	 * dereferences getOwner before then throws NullPointerException.
	 */
	private transient WorkspaceImpl _owner;

	static
	{
		// Reading Workspace.Unset initializes the Workspace holder class, which constructs every
		// state singleton. The array only stores references to those objects, in id order.
		_States = new WorkspaceImplState []
		{
			Workspace.Unset,
			Workspace.GettingAuthType,
			Workspace.GettingAuthTypeFailed,
			Workspace.GotAuthTypeSessionToken,
			Workspace.GotAuthTypePin,
			Workspace.GotAuthTypeSaml,
			Workspace.SessionTokenRegistering,
			Workspace.SamlRegistering,
			Workspace.PinRegistering,
			Workspace.AfwAccountNotAttached,
			Workspace.RegisterationFailure,
			Workspace.GettingEula,
			Workspace.AcceptingEula,
			Workspace.GettingPolicy,
			Workspace.ProfileCreating,
			Workspace.ProfileCreatedDisabled,
			Workspace.FetchingAfwAuthToken,
			Workspace.CreatingAfwAccountProfile,
			Workspace.AfwAccountProfileCreationFailed,
			Workspace.ProfileCreatedDisabledOutSide,
			Workspace.RequestingUserPermission,
			Workspace.QueryingGoogleAccount,
			Workspace.QueryGoogleAccountNotExist,
			Workspace.CreatingGoogleAccount,
			Workspace.GoogleAccountCreated,
			Workspace.GoogleAccountCreatedAlreadyExists,
			Workspace.QueryGoogleAccountExists,
			Workspace.GoogleAccountCreationFailed,
			Workspace.CreatingAccount,
			Workspace.AccountCreated,
			Workspace.ManagedClientEnrolment,
			Workspace.ManagedClientGcmRegistering, 
			Workspace.ManagedClientGcmRegistered,
			Workspace.ManagedClientGcmRegFailed,
			Workspace.ManagedClientSendDeviceInfo,
			Workspace.SendingManagedClientDeviceInfoFailed,
			Workspace.ManagedClientRequestPolicy,
			Workspace.ManagedClientApplyPolicy,
			Workspace.ManagedClientSDPEnrollment,
			Workspace.ManagedClientEnrolmentCompleted,
			Workspace.ManagedClientRegistrationFailed,
			Workspace.GcmRegistering,
			Workspace.GcmRegistrationFailed,
			Workspace.GcmRegistered,
			Workspace.SendingDeviceInfo,
			Workspace.SendingDeviceInfoFailed,
			Workspace.AccountCreationFailed,
			Workspace.ManagedDeviceSDPEnrollment,
			Workspace.ProvisioningCompleted,
			Workspace.ProfileEnabling,
			Workspace.ProfileEnabled,
			Workspace.Notified,
			Workspace.Blocked,
			Workspace.Locked
		};
	}

	/**
	 * Starts in Unset with X as owner. This constructor does not call entry itself;
	 * enterStartState is what runs the start state's entry.
	 */
	public WorkspaceSM(WorkspaceImpl X)
	{
		this(X, Workspace.Unset);
	}

	// States are serialized by id and resolved through _States when read back.
	private void readObject(java.io.ObjectInputStream S) throws java.io.IOException
	{
		// Reads the layout that writeObject produces: the stack size, that many stack state ids
		// from bottom to top, then the current state id. Example: an empty stack with current
		// state GettingEula arrives as 0 then 11, and _state becomes _States[11].
		int Size = S.readInt();
		if (Size == 0) 
		{
			// A size of zero yields a null stack, so a stack that was empty but non-null also
			// comes back as null.
			_stateStack = null;
		} 
		else 
		{
			_stateStack = new java.util.Stack<State>();
			for (int i = 0; i < Size; i++) 
			{
				// Ids index straight into _States. An id outside 0 to 53 throws
				// ArrayIndexOutOfBoundsException, and stored ids only keep their meaning while the
				// array order stays unchanged.
				_stateStack.add(i, _States[S.readInt()]);
			}
		}
		_state = _States[S.readInt()];
	}

	private void writeObject(java.io.ObjectOutputStream S) throws java.io.IOException
	{
		// Only state ids are written. The owner and the transition name are not written, and no
		// state objects are written because the singletons are looked up again on read.
		int Size = (_stateStack == null) ? 0 : _stateStack.size();
		S.writeInt(Size);
		for (int i = 0; i < Size; i++) 
		{
			S.writeInt(_stateStack.get(i).getId());
		}
		// Reads _state directly rather than through getState. Serializing while a transition's
		// action runs, when the state is cleared, therefore throws NullPointerException here.
		S.writeInt(_state.getId());
	}

	/**
	 * Every event method has this shape: store the event name in _transition, let the current
	 * state's handler run, then reset the name to an empty string. While the handler runs, the
	 * name is what getTransition reports, for example in the message built by
	 * WorkspaceImplState.Default. Only AcceptingEula reacts to EulaConfirmed, moving to
	 * GettingPolicy; any other state sends it to Workspace_Default.Default.
	 */
	public void EulaConfirmed()
	{
		_transition = "EulaConfirmed";
		getState().EulaConfirmed(this);
		_transition = "";
	}

	/**
	 * Only GettingEula handles NoEula. It skips AcceptingEula and goes straight to GettingPolicy,
	 * the same target that EulaConfirmed reaches.
	 */
	public void NoEula()
	{
		_transition = "NoEula";
		getState().NoEula(this);
		_transition = "";
	}

	/**
	 * Handled only in CreatingAccount, which moves to AccountCreated with no owner call.
	 */
	public void accountCreated()
	{
		_transition = "accountCreated";
		getState().accountCreated(this);
		_transition = "";
	}

	/**
	 * Only the three registering states (PIN, SAML and session token) turn this into
	 * AfwAccountNotAttached. Anywhere else it is reported through handleGotWrongState and the
	 * state is kept.
	 */
	public void afwAccountNotAttachedError()
	{
		_transition = "afwAccountNotAttachedError";
		getState().afwAccountNotAttachedError(this);
		_transition = "";
	}

	/**
	 * Handled only in CreatingAfwAccountProfile, which calls pol.requestPolicy before entering
	 * AccountCreated.
	 */
	public void afwProfileCreated()
	{
		_transition = "afwProfileCreated";
		getState().afwProfileCreated(this);
		_transition = "";
	}

	/**
	 * Accepted in both FetchingAfwAuthToken and CreatingAfwAccountProfile, and each of them goes
	 * to AfwAccountProfileCreationFailed.
	 */
	public void afwProfileCreationFailed()
	{
		_transition = "afwProfileCreationFailed";
		getState().afwProfileCreationFailed(this);
		_transition = "";
	}

	/**
	 * Only ProfileCreating handles this event, returning to AcceptingEula.
	 */
	public void backButtonPressedOnGoogleProvisioningPage()
	{
		_transition = "backButtonPressedOnGoogleProvisioningPage";
		getState().backButtonPressedOnGoogleProvisioningPage(this);
		_transition = "";
	}

	/**
	 * No state overrides block. From any state, Workspace_Default therefore exits the current
	 * state, calls blockProfile with S1 and the "profileBlocked" tag, and enters Blocked.
	 */
	public void block(String S1)
	{
		_transition = "block";
		getState().block(this, S1);
		_transition = "";
	}

	/**
	 * Accepted in 17 states, and each of them ends in Unset after clearData. ProfileCreating,
	 * GcmRegistering, SendingDeviceInfoFailed and QueryGoogleAccountExists also call
	 * removeProfile. In any other state the event is reported as wrong-state and nothing is
	 * cleared.
	 */
	public void cancelWorkProfileCreation()
	{
		_transition = "cancelWorkProfileCreation";
		getState().cancelWorkProfileCreation(this);
		_transition = "";
	}

	/**
	 * Only ProvisioningCompleted acts on this event. Workspace_Default makes it a silent no-op
	 * everywhere else, without the wrong-state report that other stray events get.
	 */
	public void completionConfirmed()
	{
		_transition = "completionConfirmed";
		getState().completionConfirmed(this);
		_transition = "";
	}

	/**
	 * Handled only in CreatingAccount, which moves to AccountCreationFailed; from there
	 * googleAccountExists can still recover.
	 */
	public void createAccountFailed()
	{
		_transition = "createAccountFailed";
		getState().createAccountFailed(this);
		_transition = "";
	}

	/**
	 * Accepted in QueryGoogleAccountNotExist and, as a retry, in GoogleAccountCreationFailed. Both
	 * send msg through proto.createGoogleAccount and enter CreatingGoogleAccount.
	 */
	public void createGoogleAccount(IWorkspaceRestProtocol.CreateGoogleAccountMsg msg)
	{
		_transition = "createGoogleAccount";
		getState().createGoogleAccount(this, msg);
		_transition = "";
	}

	/**
	 * Only GoogleAccountCreated handles this, moving to CreatingAccount with no owner action.
	 */
	public void creatingAccount()
	{
		_transition = "creatingAccount";
		getState().creatingAccount(this);
		_transition = "";
	}

	/**
	 * Accepted in ProfileCreatedDisabled and AfwAccountProfileCreationFailed, and both enter
	 * FetchingAfwAuthToken, whose entry requests a token.
	 */
	public void creatingAfwProfile()
	{
		_transition = "creatingAfwProfile";
		getState().creatingAfwProfile(this);
		_transition = "";
	}

	/**
	 * No state overrides this event. From any state it runs the old state's exit, calls
	 * unblockProfile and enters ProfileEnabled.
	 */
	public void deviceCompliant()
	{
		_transition = "deviceCompliant";
		getState().deviceCompliant(this);
		_transition = "";
	}

	@Override
	public void enterStartState()
	{
		// Runs only the current state's entry, with no exit and no transition name set. For a
		// machine built with the one-argument constructor this is Unset's makePersistent call.
		getState().entry(this);
	}

	/**
	 * Accepted in GcmRegistering and ManagedClientGcmRegistering, and each advances to its own
	 * registered state.
	 */
	public void gcmRegistered()
	{
		_transition = "gcmRegistered";
		getState().gcmRegistered(this);
		_transition = "";
	}

	/**
	 * In GcmRegistering this also calls onGcmRegistrationFailed on the Android wrapper.
	 * ManagedClientGcmRegistering moves to ManagedClientGcmRegFailed with no owner call.
	 */
	public void gcmRegistrationFailed()
	{
		_transition = "gcmRegistrationFailed";
		getState().gcmRegistrationFailed(this);
		_transition = "";
	}

	/**
	 * Only Unset handles this event: it sends msg through proto.getAuthType and enters
	 * GettingAuthType.
	 */
	public void getAuthType(AuthTypeMsg msg)
	{
		_transition = "getAuthType";
		getState().getAuthType(this, msg);
		_transition = "";
	}

	/**
	 * State handlers reach WorkspaceImpl only through this accessor, so the owner has to be set
	 * before any event is dispatched.
	 */
	protected WorkspaceImpl getOwner()
	{
		return _owner;
	}

	/**
	 * _state is null while a transition's action is running, so calling this from inside that
	 * action throws StateUndefinedException instead of returning a state.
	 */
	public WorkspaceImplState getState()
	{
		State S = _state;
		if (S == null) 
		{
			throw new StateUndefinedException();
		}
		return (WorkspaceImplState) S;
	}

	/**
	 * Only CreatingGoogleAccount handles this event. It calls pol.requestPolicy and then enters
	 * GoogleAccountCreated.
	 */
	public void googleAccountCreated()
	{
		_transition = "googleAccountCreated";
		getState().googleAccountCreated(this);
		_transition = "";
	}

	public void googleAccountCreatedAlreadyExists()
	{
		_transition = "googleAccountCreatedAlreadyExists";
		getState().googleAccountCreatedAlreadyExists(this);
		_transition = "";
	}

	/**
	 * Handled only in CreatingGoogleAccount, which moves to GoogleAccountCreationFailed;
	 * createGoogleAccount or a cancel can follow from there.
	 */
	public void googleAccountCreationFailed()
	{
		_transition = "googleAccountCreationFailed";
		getState().googleAccountCreationFailed(this);
		_transition = "";
	}

	/**
	 * Accepted in QueryGoogleAccountExists, GoogleAccountCreatedAlreadyExists and
	 * AccountCreationFailed. All three call pol.requestPolicy and enter GoogleAccountCreated.
	 */
	public void googleAccountExists()
	{
		_transition = "googleAccountExists";
		getState().googleAccountExists(this);
		_transition = "";
	}

	/**
	 * Only FetchingAfwAuthToken consumes the token, passing it to createAfwAccountProfile on the
	 * Android wrapper.
	 */
	public void gotAfwAuthToken(IWorkspaceRestProtocol.QueryAfwAuthToken token)
	{
		_transition = "gotAfwAuthToken";
		getState().gotAfwAuthToken(this, token);
		_transition = "";
	}

	/**
	 * Only GettingAuthTypeFailed handles this event, returning to Unset, where getAuthType can
	 * start over.
	 */
	public void gotAuthTypeFailure()
	{
		_transition = "gotAuthTypeFailure";
		getState().gotAuthTypeFailure(this);
		_transition = "";
	}

	/**
	 * The three gotAuthType events are handled only in GettingAuthType. Each one selects the
	 * matching GotAuthType state, and that state persists on entry.
	 */
	public void gotAuthTypePin()
	{
		_transition = "gotAuthTypePin";
		getState().gotAuthTypePin(this);
		_transition = "";
	}

	public void gotAuthTypeSaml()
	{
		_transition = "gotAuthTypeSaml";
		getState().gotAuthTypeSaml(this);
		_transition = "";
	}

	public void gotAuthTypeSessionToken()
	{
		_transition = "gotAuthTypeSessionToken";
		getState().gotAuthTypeSessionToken(this);
		_transition = "";
	}

	/**
	 * SendingDeviceInfo and SendingDeviceInfoFailed both go to ManagedDeviceSDPEnrollment on this
	 * event. ManagedClientSendDeviceInfo goes to ManagedClientRequestPolicy instead.
	 */
	public void gotDeviceInfo()
	{
		_transition = "gotDeviceInfo";
		getState().gotDeviceInfo(this);
		_transition = "";
	}

	/**
	 * Only GettingEula handles this event, moving to AcceptingEula to wait for EulaConfirmed.
	 */
	public void gotEula()
	{
		_transition = "gotEula";
		getState().gotEula(this);
		_transition = "";
	}

	/**
	 * Like block, this is accepted from every state. Workspace_Default passes S1 with the
	 * "profileLocked" tag to blockProfile and enters Locked.
	 */
	public void lock(String S1)
	{
		_transition = "lock";
		getState().lock(this, S1);
		_transition = "";
	}

	/**
	 * ManagedClientApplyPolicy moves on to ManagedClientSDPEnrollment. Every other state ignores
	 * this event silently through Workspace_Default.
	 */
	public void managedClientPolicyApplied()
	{
		_transition = "managedClientPolicyApplied";
		getState().managedClientPolicyApplied(this);
		_transition = "";
	}

	/**
	 * States waiting on a request override this to leave for a failure or retry state. In the
	 * remaining states, Workspace_Default calls handleError with S1 and keeps the current state
	 * without running exit or entry.
	 */
	public void networkError(String S1)
	{
		_transition = "networkError";
		getState().networkError(this, S1);
		_transition = "";
	}

	/**
	 * Accepted from every state. blockProfile gets S1 with the "deviceNonCompliant" tag, and the
	 * machine enters Notified.
	 */
	public void notify(String S1)
	{
		_transition = "notify";
		getState().notify(this, S1);
		_transition = "";
	}

	/**
	 * GettingPolicy moves to ProfileCreating, and ManagedClientRequestPolicy moves to
	 * ManagedClientApplyPolicy. msg is passed along, but neither handler reads it.
	 */
	public void policyRecieved(PolicyMsg msg)
	{
		_transition = "policyRecieved";
		getState().policyRecieved(this, msg);
		_transition = "";
	}

	/**
	 * Handled only in ProfileCreating, which moves to ProfileCreatedDisabled.
	 */
	public void profileCreated()
	{
		_transition = "profileCreated";
		getState().profileCreated(this);
		_transition = "";
	}

	/**
	 * Handled only in ProfileCreatedDisabledOutSide, which calls sendWiped and returns to Unset.
	 */
	public void profileRemoved()
	{
		_transition = "profileRemoved";
		getState().profileRemoved(this);
		_transition = "";
	}

	/**
	 * Handled only in ProfileCreating, which goes to ProfileCreatedDisabledOutSide rather than
	 * ProfileCreatedDisabled.
	 */
	public void provisioningComplete()
	{
		_transition = "provisioningComplete";
		getState().provisioningComplete(this);
		_transition = "";
	}

	/**
	 * Both query results are handled only in QueryingGoogleAccount, and each one picks its own
	 * next state.
	 */
	public void queryGoogleAccountExists()
	{
		_transition = "queryGoogleAccountExists";
		getState().queryGoogleAccountExists(this);
		_transition = "";
	}

	public void queryGoogleAccountNotExist()
	{
		_transition = "queryGoogleAccountNotExist";
		getState().queryGoogleAccountNotExist(this);
		_transition = "";
	}

	/**
	 * Only RequestingUserPermission handles this event, sending msg through
	 * proto.queryGoogleAccount before QueryingGoogleAccount is entered.
	 */
	public void queryingGoogleAccount(IWorkspaceRestProtocol.QueryGoogleAccountMsg msg)
	{
		_transition = "queryingGoogleAccount";
		getState().queryingGoogleAccount(this, msg);
		_transition = "";
	}

	/**
	 * Only GotAuthTypePin handles this event: proto.register gets msg, and the machine enters
	 * PinRegistering.
	 */
	public void register(RegisterMsg msg)
	{
		_transition = "register";
		getState().register(this, msg);
		_transition = "";
	}

	/**
	 * Accepted in AccountCreated, GcmRegistrationFailed, ManagedClientEnrolment and
	 * ManagedClientGcmRegFailed. Each calls gcm.init before the state change.
	 */
	public void registerGcm()
	{
		_transition = "registerGcm";
		getState().registerGcm(this);
		_transition = "";
	}

	/**
	 * Accepted only in the two failure states RegisterationFailure and
	 * ManagedClientRegistrationFailed. Both call clearData and return to Unset.
	 */
	public void reprovision()
	{
		_transition = "reprovision";
		getState().reprovision(this);
		_transition = "";
	}

	/**
	 * Handled only in ProfileCreatedDisabled, leading to RequestingUserPermission.
	 */
	public void requestUserPermission()
	{
		_transition = "requestUserPermission";
		getState().requestUserPermission(this);
		_transition = "";
	}

	/**
	 * Handled only in GotAuthTypeSaml, which moves to GettingAuthTypeFailed with no owner call.
	 */
	public void samlAssertionFailed()
	{
		_transition = "samlAssertionFailed";
		getState().samlAssertionFailed(this);
		_transition = "";
	}

	/**
	 * Only GotAuthTypeSaml handles this event, sending msg through proto.samlRegister.
	 */
	public void samlRegister(SamlRegisterMsg msg)
	{
		_transition = "samlRegister";
		getState().samlRegister(this, msg);
		_transition = "";
	}

	/**
	 * ManagedDeviceSDPEnrollment goes to ProvisioningCompleted on this event, and
	 * ManagedClientSDPEnrollment goes to ManagedClientEnrolmentCompleted. sdpNotAllowed leads to
	 * the same targets.
	 */
	public void sdpEnrolled()
	{
		_transition = "sdpEnrolled";
		getState().sdpEnrolled(this);
		_transition = "";
	}

	/**
	 * Only ManagedClientSDPEnrollment handles this event: it calls handleError with S1 and returns
	 * to Unset without clearData.
	 */
	public void sdpEnrolmentLimitReached(String S1)
	{
		_transition = "sdpEnrolmentLimitReached";
		getState().sdpEnrolmentLimitReached(this, S1);
		_transition = "";
	}

	public void sdpNotAllowed()
	{
		_transition = "sdpNotAllowed";
		getState().sdpNotAllowed(this);
		_transition = "";
	}

	/**
	 * GcmRegistered and SendingDeviceInfoFailed go to SendingDeviceInfo on this event.
	 * ManagedClientGcmRegistered and SendingManagedClientDeviceInfoFailed go to
	 * ManagedClientSendDeviceInfo. Each target's entry sends the info and starts a timer.
	 */
	public void sendDeviceInfo()
	{
		_transition = "sendDeviceInfo";
		getState().sendDeviceInfo(this);
		_transition = "";
	}

	/**
	 * Only GotAuthTypeSessionToken handles this event, sending msg through
	 * proto.sessionTokenRegister.
	 */
	public void sessionTokenRegister(SessionTokenRegisterMsg msg)
	{
		_transition = "sessionTokenRegister";
		getState().sessionTokenRegister(this, msg);
		_transition = "";
	}

	/**
	 * Rejects null, which the constructors do not do. This call is required after deserialization
	 * because _owner is transient.
	 */
	public void setOwner(WorkspaceImpl X)
	{
		if (X == null) 
		{
			throw new NullPointerException("null owner");
		}
		_owner = X;
	}

	/**
	 * Both start events are accepted only in the three registering states. Managed client goes to
	 * ManagedClientEnrolment, and managed device goes to GettingEula.
	 */
	public void startManagedClientProvision()
	{
		_transition = "startManagedClientProvision";
		getState().startManagedClientProvision(this);
		_transition = "";
	}

	public void startManagedDeviceProvision()
	{
		_transition = "startManagedDeviceProvision";
		getState().startManagedDeviceProvision(this);
		_transition = "";
	}

	/**
	 * Only SessionTokenRegistering accepts this event. It jumps straight to
	 * ManagedClientSDPEnrollment, skipping the GCM, device-info and policy states.
	 */
	public void startSDP3Provision()
	{
		_transition = "startSDP3Provision";
		getState().startSDP3Provision(this);
		_transition = "";
	}

	/**
	 * Accepted only in the five states whose entry starts a timer: GettingEula, GettingPolicy,
	 * SendingDeviceInfo, ManagedClientSendDeviceInfo and ManagedClientRequestPolicy.
	 */
	public void timedOut()
	{
		_transition = "timedOut";
		getState().timedOut(this);
		_transition = "";
	}

	public WorkspaceImplState valueOf(int X)
	{
		// Maps an id back to its singleton by array index, the same lookup readObject uses. An id
		// outside 0 to 53 throws ArrayIndexOutOfBoundsException.
		return _States[X];
	}

	public WorkspaceSM(WorkspaceImpl X, WorkspaceImplState S)
	{
		// The base constructor records S as the starting state. X is stored here without the null
		// check that setOwner performs.
		super(S);
		_owner = X;
	}

	/**
	 * Locked, Blocked, Notified and ProfileEnabled add no handlers of their own. They accept
	 * block, lock, notify and deviceCompliant, and they silently ignore completionConfirmed and
	 * managedClientPolicyApplied. networkError calls handleError and stays; any other event is
	 * reported as wrong-state.
	 */
	private static final class Workspace_Locked extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;
	
		private Workspace_Locked(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_Blocked extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;
	
		private Workspace_Blocked(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_Notified extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;
	
		private Workspace_Notified(String S, int id)
		{
			super(S, id);
		}
	}

	/**
	 * Reached through deviceCompliant from any state; it has no outgoing handlers beyond the
	 * inherited ones.
	 */
	private static final class Workspace_ProfileEnabled extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;
	
		private Workspace_ProfileEnabled(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ProfileEnabling extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Entered from ProvisioningCompleted after enableWorkspace has run in that transition.
		 * Entry persists, enables the profile through the Android wrapper, then calls
		 * pol.checkComplianceActionRequired, in that order.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.makePersistent();
			X.mAndroidWrapper.enableProfile();
			X.pol.checkComplianceActionRequired();
		}
	
		private Workspace_ProfileEnabling(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ProvisioningCompleted extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * This is the shape of every transition with an owner action. The old state exits, the
		 * state is cleared so getState throws during the action, and the action runs inside try.
		 * In finally the target state is set and entered. Because of the finally, an exception
		 * from enableWorkspace still lands the machine in ProfileEnabling and runs its entry
		 * before the exception propagates.
		 */
		@Override
		protected void completionConfirmed(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.enableWorkspace();
			} 
			finally 
			{
				SM.setState(Workspace.ProfileEnabling);
				SM.getState().entry(SM);
			}
		}

		private Workspace_ProvisioningCompleted(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedDeviceSDPEnrollment extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * This state and ManagedClientSDPEnrollment both call checkSDPEnrollmentStatus on entry.
		 * They then wait for sdpEnrolled or sdpNotAllowed, and here both events lead to the same
		 * target.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().checkSDPEnrollmentStatus();
		}
		/**
		 * The shape of a transition without an action is exit, setState, then entry, with no
		 * moment where the state is cleared.
		 */
		@Override
		protected void sdpEnrolled(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ProvisioningCompleted);
			SM.getState().entry(SM);
		}

		@Override
		protected void sdpNotAllowed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ProvisioningCompleted);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedDeviceSDPEnrollment(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_AccountCreationFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * This lets a failed account creation recover when the account is reported as existing. It
		 * takes the same path as the other googleAccountExists handlers: pol.requestPolicy() first,
		 * then GoogleAccountCreated.
		 */
		@Override
		protected void googleAccountExists(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.pol.requestPolicy();
			} 
			finally 
			{
				SM.setState(Workspace.GoogleAccountCreated);
				SM.getState().entry(SM);
			}
		}

		private Workspace_AccountCreationFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_SendingDeviceInfoFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Cancelling at this stage removes the profile as well as clearing data. Unset's entry
		 * runs only after both calls.
		 */
		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
				X.removeProfile();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * A late reply still counts: gotDeviceInfo after a timeout or network error moves on to
		 * ManagedDeviceSDPEnrollment as if it had arrived in time.
		 */
		@Override
		protected void gotDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedDeviceSDPEnrollment);
			SM.getState().entry(SM);
		}

		/**
		 * Retries by re-entering SendingDeviceInfo, whose entry sends the info again and restarts
		 * the timer.
		 */
		@Override
		protected void sendDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.SendingDeviceInfo);
			SM.getState().entry(SM);
		}

		private Workspace_SendingDeviceInfoFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_SendingDeviceInfo extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Sends the info first, then starts the MAX_TIMEOUT timer. Every way out calls exit, which
		 * stops the timer; this includes block, lock, notify and deviceCompliant from
		 * Workspace_Default.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.sendDeviceInfo();
			X.startTimer(WorkspaceImpl.MAX_TIMEOUT);
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().stopTimer();
		}

		@Override
		protected void gotDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedDeviceSDPEnrollment);
			SM.getState().entry(SM);
		}

		/**
		 * exit has already stopped the timer when handleError runs, and no state is current during
		 * that call.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.SendingDeviceInfoFailed);
				SM.getState().entry(SM);
			}
		}

		/**
		 * A timeout skips handleError and goes straight to SendingDeviceInfoFailed, where
		 * sendDeviceInfo can retry.
		 */
		@Override
		protected void timedOut(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.SendingDeviceInfoFailed);
			SM.getState().entry(SM);
		}

		private Workspace_SendingDeviceInfo(String S, int id)
		{
			super(S, id);
		}
	}

	/**
	 * Entering this state does nothing by itself; the send starts only when a sendDeviceInfo event
	 * arrives.
	 */
	private static final class Workspace_GcmRegistered extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void sendDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.SendingDeviceInfo);
			SM.getState().entry(SM);
		}

		private Workspace_GcmRegistered(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GcmRegistrationFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Retry path: gcm.init runs again, and the machine returns to GcmRegistering to wait for
		 * the next result.
		 */
		@Override
		protected void registerGcm(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.gcm.init();
			} 
			finally 
			{
				SM.setState(Workspace.GcmRegistering);
				SM.getState().entry(SM);
			}
		}

		private Workspace_GcmRegistrationFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GcmRegistering extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Among the device-branch GCM states, only this one accepts cancelWorkProfileCreation, and
		 * it removes the profile as well as clearing data.
		 */
		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
				X.removeProfile();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void gcmRegistered(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GcmRegistered);
			SM.getState().entry(SM);
		}

		/**
		 * Reports the failure to the Android wrapper before entering GcmRegistrationFailed. The
		 * managed-client counterpart makes no such call.
		 */
		@Override
		protected void gcmRegistrationFailed(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.mAndroidWrapper.onGcmRegistrationFailed();
			} 
			finally 
			{
				SM.setState(Workspace.GcmRegistrationFailed);
				SM.getState().entry(SM);
			}
		}

		private Workspace_GcmRegistering(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientRegistrationFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Clears data but does not call removeProfile; Unset's entry runs afterwards.
		 */
		@Override
		protected void reprovision(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		private Workspace_ManagedClientRegistrationFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientEnrolmentCompleted extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * End of the managed-client branch. Entry hands over to the owner, and the state has no
		 * outgoing handlers beyond the inherited ones.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().managedClientEnrolmentCompleted();
		}

		private Workspace_ManagedClientEnrolmentCompleted(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientSDPEnrollment extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().checkSDPEnrollmentStatus();
		}

		@Override
		protected void sdpEnrolled(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientEnrolmentCompleted);
			SM.getState().entry(SM);
		}

		/**
		 * Reaching the enrolment limit aborts to Unset after handleError. clearData is not called
		 * here, unlike the reprovision paths.
		 */
		@Override
		protected void sdpEnrolmentLimitReached(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void sdpNotAllowed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientEnrolmentCompleted);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientSDPEnrollment(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientApplyPolicy extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Entry asks the owner to apply the policy, and the flow continues only when
		 * managedClientPolicyApplied arrives. Workspace_Default ignores that event in every other
		 * state, so a late or duplicate one is dropped silently.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().managedClientApplyPolicy();
		}

		@Override
		protected void managedClientPolicyApplied(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientSDPEnrollment);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientApplyPolicy(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientRequestPolicy extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * The timer is started before the policy request here, whereas the device-info states send
		 * first and start the timer afterwards.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.startTimer(WorkspaceImpl.GET_POLICY_MAX_TIMEOUT);
			X.managedClientRequestPolicy();
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().stopTimer();
		}

		/**
		 * A network error and a timeout both end in ManagedClientRegistrationFailed. From there,
		 * only reprovision leads back to Unset.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.ManagedClientRegistrationFailed);
				SM.getState().entry(SM);
			}
		}

		/**
		 * msg is not read here. Entering ManagedClientApplyPolicy triggers the owner's apply step.
		 */
		@Override
		protected void policyRecieved(WorkspaceSM SM, PolicyMsg msg)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientApplyPolicy);
			SM.getState().entry(SM);
		}

		@Override
		protected void timedOut(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientRegistrationFailed);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientRequestPolicy(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_SendingManagedClientDeviceInfoFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Retry is the only way forward from this state. Unlike SendingDeviceInfoFailed, it has no
		 * cancel handler and no late gotDeviceInfo handler.
		 */
		@Override
		protected void sendDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientSendDeviceInfo);
			SM.getState().entry(SM);
		}

		private Workspace_SendingManagedClientDeviceInfoFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientSendDeviceInfo extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Same send-then-start-timer order as SendingDeviceInfo, but success here leads to
		 * ManagedClientRequestPolicy.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.sendDeviceInfo();
			X.startTimer(WorkspaceImpl.MAX_TIMEOUT);
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().stopTimer();
		}

		@Override
		protected void gotDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientRequestPolicy);
			SM.getState().entry(SM);
		}

		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.SendingManagedClientDeviceInfoFailed);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void timedOut(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.SendingManagedClientDeviceInfoFailed);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientSendDeviceInfo(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientGcmRegFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * The retry goes back to ManagedClientEnrolment rather than ManagedClientGcmRegistering.
		 * After gcm.init, the enrolment entry therefore calls the owner's registerGcm again.
		 */
		@Override
		protected void registerGcm(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.gcm.init();
			} 
			finally 
			{
				SM.setState(Workspace.ManagedClientEnrolment);
				SM.getState().entry(SM);
			}
		}

		private Workspace_ManagedClientGcmRegFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientGcmRegistered extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void sendDeviceInfo(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientSendDeviceInfo);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientGcmRegistered(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientGcmRegistering extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Neither result triggers an owner action here, in contrast to GcmRegistering, which
		 * notifies the Android wrapper on failure.
		 */
		@Override
		protected void gcmRegistered(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientGcmRegistered);
			SM.getState().entry(SM);
		}

		@Override
		protected void gcmRegistrationFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientGcmRegFailed);
			SM.getState().entry(SM);
		}

		private Workspace_ManagedClientGcmRegistering(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ManagedClientEnrolment extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Entry calls the owner's registerGcm. When the registerGcm event arrives, it runs
		 * gcm.init and moves to ManagedClientGcmRegistering.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().registerGcm();
		}

		@Override
		protected void registerGcm(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.gcm.init();
			} 
			finally 
			{
				SM.setState(Workspace.ManagedClientGcmRegistering);
				SM.getState().entry(SM);
			}
		}

		private Workspace_ManagedClientEnrolment(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_AccountCreated extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Reached either from CreatingAccount or after an AFW profile is created. In both cases
		 * the machine waits here for registerGcm to start the device GCM stage.
		 */
		@Override
		protected void registerGcm(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.gcm.init();
			} 
			finally 
			{
				SM.setState(Workspace.GcmRegistering);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_AccountCreated(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_CreatingAccount extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void accountCreated(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AccountCreated);
			SM.getState().entry(SM);
		}

		@Override
		protected void createAccountFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AccountCreationFailed);
			SM.getState().entry(SM);
		}

		private Workspace_CreatingAccount(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GoogleAccountCreationFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Retry of the creation request, using whatever msg the caller supplies this time.
		 */
		@Override
		protected void createGoogleAccount(WorkspaceSM SM, IWorkspaceRestProtocol.CreateGoogleAccountMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.createGoogleAccount(msg);
			} 
			finally 
			{
				SM.setState(Workspace.CreatingGoogleAccount);
				SM.getState().entry(SM);
			}
		}

		private Workspace_GoogleAccountCreationFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_QueryGoogleAccountExists extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Removes the profile as well as clearing data. The neighbouring
		 * GoogleAccountCreatedAlreadyExists and GoogleAccountCreationFailed states only clear
		 * data.
		 */
		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
				X.removeProfile();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * pol.requestPolicy() runs before GoogleAccountCreated is entered, which is the same order used
		 * after a fresh creation.
		 */
		@Override
		protected void googleAccountExists(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.pol.requestPolicy();
			} 
			finally 
			{
				SM.setState(Workspace.GoogleAccountCreated);
				SM.getState().entry(SM);
			}
		}

		private Workspace_QueryGoogleAccountExists(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GoogleAccountCreatedAlreadyExists extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void googleAccountExists(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.pol.requestPolicy();
			} 
			finally 
			{
				SM.setState(Workspace.GoogleAccountCreated);
				SM.getState().entry(SM);
			}
		}

		private Workspace_GoogleAccountCreatedAlreadyExists(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GoogleAccountCreated extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Policy has already been requested on every way into this state, so creatingAccount only
		 * advances the state with no owner call.
		 */
		@Override
		protected void creatingAccount(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.CreatingAccount);
			SM.getState().entry(SM);
		}

		private Workspace_GoogleAccountCreated(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_CreatingGoogleAccount extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Only a successful creation calls pol.requestPolicy() right away. The already-exists result
		 * waits for a later googleAccountExists event.
		 */
		@Override
		protected void googleAccountCreated(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.pol.requestPolicy();
			} 
			finally 
			{
				SM.setState(Workspace.GoogleAccountCreated);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void googleAccountCreatedAlreadyExists(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GoogleAccountCreatedAlreadyExists);
			SM.getState().entry(SM);
		}

		@Override
		protected void googleAccountCreationFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GoogleAccountCreationFailed);
			SM.getState().entry(SM);
		}

		private Workspace_CreatingGoogleAccount(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_QueryGoogleAccountNotExist extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void createGoogleAccount(WorkspaceSM SM, IWorkspaceRestProtocol.CreateGoogleAccountMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.createGoogleAccount(msg);
			} 
			finally 
			{
				SM.setState(Workspace.CreatingGoogleAccount);
				SM.getState().entry(SM);
			}
		}

		private Workspace_QueryGoogleAccountNotExist(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_QueryingGoogleAccount extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * The query result decides the branch. QueryGoogleAccountExists then waits for
		 * googleAccountExists, and QueryGoogleAccountNotExist waits for createGoogleAccount.
		 */
		@Override
		protected void queryGoogleAccountExists(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.QueryGoogleAccountExists);
			SM.getState().entry(SM);
		}

		@Override
		protected void queryGoogleAccountNotExist(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.QueryGoogleAccountNotExist);
			SM.getState().entry(SM);
		}

		private Workspace_QueryingGoogleAccount(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_RequestingUserPermission extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * The query goes out through proto before QueryingGoogleAccount is entered. The answer
		 * comes back as queryGoogleAccountExists or queryGoogleAccountNotExist.
		 */
		@Override
		protected void queryingGoogleAccount(WorkspaceSM SM, IWorkspaceRestProtocol.QueryGoogleAccountMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.queryGoogleAccount(msg);
			} 
			finally 
			{
				SM.setState(Workspace.QueryingGoogleAccount);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_RequestingUserPermission(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ProfileCreatedDisabledOutSide extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Entry hides the launcher icon and exit shows it again. Any exit restores the icon,
		 * including block, lock, notify or deviceCompliant through Workspace_Default.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.makePersistent();
			X.hideLauncherIcon();
			X.checkProfile();
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().showLauncherIcon();
		}

		/**
		 * After profileRemoved, exit shows the icon, sendWiped runs while no state is current, and
		 * Unset's entry then persists.
		 */
		@Override
		protected void profileRemoved(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.sendWiped();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		private Workspace_ProfileCreatedDisabledOutSide(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_AfwAccountProfileCreationFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * A retry goes back through FetchingAfwAuthToken, so a new token is requested.
		 */
		@Override
		protected void creatingAfwProfile(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.FetchingAfwAuthToken);
			SM.getState().entry(SM);
		}

		private Workspace_AfwAccountProfileCreationFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_CreatingAfwAccountProfile extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * This AFW route skips the Google account states, which otherwise make the
		 * pol.requestPolicy call. The call is therefore made here, before AccountCreated is
		 * entered.
		 */
		@Override
		protected void afwProfileCreated(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.pol.requestPolicy();
			} 
			finally 
			{
				SM.setState(Workspace.AccountCreated);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void afwProfileCreationFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AfwAccountProfileCreationFailed);
			SM.getState().entry(SM);
		}
	
		private Workspace_CreatingAfwAccountProfile(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_FetchingAfwAuthToken extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Accepted before any token arrives, so a failure while fetching goes to
		 * AfwAccountProfileCreationFailed without passing through CreatingAfwAccountProfile.
		 */
		@Override
		protected void afwProfileCreationFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AfwAccountProfileCreationFailed);
			SM.getState().entry(SM);
		}

		/**
		 * Each time this state is entered, the AFW authentication token is requested. The token then
		 * comes back as a gotAfwAuthToken event.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().proto.queryAfwAuthenticationToken();
		}

		/**
		 * The token goes to the Android wrapper while no state is current.
		 * CreatingAfwAccountProfile then waits for afwProfileCreated or afwProfileCreationFailed.
		 */
		@Override
		protected void gotAfwAuthToken(WorkspaceSM SM, IWorkspaceRestProtocol.QueryAfwAuthToken token)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.mAndroidWrapper.createAfwAccountProfile(token);
			} 
			finally 
			{
				SM.setState(Workspace.CreatingAfwAccountProfile);
				SM.getState().entry(SM);
			}
		}

		private Workspace_FetchingAfwAuthToken(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ProfileCreatedDisabled extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Two branches leave this state: creatingAfwProfile takes the AFW token route, and
		 * requestUserPermission takes the Google account route.
		 */
		@Override
		protected void creatingAfwProfile(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.FetchingAfwAuthToken);
			SM.getState().entry(SM);
		}

		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}

		@Override
		protected void requestUserPermission(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.RequestingUserPermission);
			SM.getState().entry(SM);
		}
	
		private Workspace_ProfileCreatedDisabled(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_ProfileCreating extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Going back returns to AcceptingEula. EulaConfirmed and a new GettingPolicy round are
		 * then needed before ProfileCreating is entered again.
		 */
		@Override
		protected void backButtonPressedOnGoogleProvisioningPage(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AcceptingEula);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
				X.removeProfile();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Runs on every arrival, including a return after going back, so managed-client data is
		 * cleared each time.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.makePersistent();
			X.clearManagedClientData();
		}

		@Override
		protected void profileCreated(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ProfileCreatedDisabled);
			SM.getState().entry(SM);
		}

		@Override
		protected void provisioningComplete(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ProfileCreatedDisabledOutSide);
			SM.getState().entry(SM);
		}
	
		private Workspace_ProfileCreating(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GettingPolicy extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Starts the GET_POLICY_MAX_TIMEOUT timer and then calls pol.refreshPolicy.
		 * policyRecieved, networkError and timedOut all leave through exit, which stops the timer.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.startTimer(WorkspaceImpl.GET_POLICY_MAX_TIMEOUT);
			X.pol.refreshPolicy();
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().stopTimer();
		}

		/**
		 * Failures go to RegisterationFailure, the same target GettingEula uses, and only
		 * reprovision continues from there.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.RegisterationFailure);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void policyRecieved(WorkspaceSM SM, PolicyMsg msg)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ProfileCreating);
			SM.getState().entry(SM);
		}

		@Override
		protected void timedOut(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.RegisterationFailure);
			SM.getState().entry(SM);
		}
	
		private Workspace_GettingPolicy(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_AcceptingEula extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * EulaConfirmed here and NoEula in GettingEula both converge on GettingPolicy.
		 */
		@Override
		protected void EulaConfirmed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingPolicy);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}
	
		private Workspace_AcceptingEula(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GettingEula extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void NoEula(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingPolicy);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Entry starts the timer with MAX_TIMEOUT and then requests the EULA. The EULA
		 * reply comes back as a gotEula or NoEula event.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			X.startTimer(WorkspaceImpl.MAX_TIMEOUT);
			X.proto.requestEula();
		}

		@Override
		protected void exit(WorkspaceSM SM)
		{
			SM.getOwner().stopTimer();
		}

		@Override
		protected void gotEula(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AcceptingEula);
			SM.getState().entry(SM);
		}

		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.RegisterationFailure);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void timedOut(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.RegisterationFailure);
			SM.getState().entry(SM);
		}
	
		private Workspace_GettingEula(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_RegisterationFailure extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void reprovision(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_RegisterationFailure(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_AfwAccountNotAttached extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Apart from the events every state inherits, cancelWorkProfileCreation is the only way
		 * out of this state.
		 */
		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_AfwAccountNotAttached(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_PinRegistering extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void afwAccountNotAttachedError(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AfwAccountNotAttached);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * A PIN registration error is reported through handleError, and the machine returns to
		 * GotAuthTypePin, where register can be sent again.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.GotAuthTypePin);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void startManagedClientProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientEnrolment);
			SM.getState().entry(SM);
		}

		@Override
		protected void startManagedDeviceProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingEula);
			SM.getState().entry(SM);
		}
	
		private Workspace_PinRegistering(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_SamlRegistering extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void afwAccountNotAttachedError(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AfwAccountNotAttached);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Unlike the PIN and session-token states, a SAML network error goes to
		 * GettingAuthTypeFailed without calling handleError.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingAuthTypeFailed);
			SM.getState().entry(SM);
		}

		@Override
		protected void startManagedClientProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientEnrolment);
			SM.getState().entry(SM);
		}

		@Override
		protected void startManagedDeviceProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingEula);
			SM.getState().entry(SM);
		}
	
		private Workspace_SamlRegistering(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_SessionTokenRegistering extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void afwAccountNotAttachedError(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.AfwAccountNotAttached);
			SM.getState().entry(SM);
		}

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * A session-token network error is reported through handleError, and the flow restarts
		 * from Unset.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void startManagedClientProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientEnrolment);
			SM.getState().entry(SM);
		}

		@Override
		protected void startManagedDeviceProvision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingEula);
			SM.getState().entry(SM);
		}

		@Override
		protected void startSDP3Provision(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.ManagedClientSDPEnrollment);
			SM.getState().entry(SM);
		}
	
		private Workspace_SessionTokenRegistering(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GotAuthTypeSaml extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Each of the three GotAuthType states persists on entry, then waits for its own register
		 * event or a cancel.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}

		@Override
		protected void samlAssertionFailed(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingAuthTypeFailed);
			SM.getState().entry(SM);
		}

		@Override
		protected void samlRegister(WorkspaceSM SM, SamlRegisterMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.samlRegister(msg);
			} 
			finally 
			{
				SM.setState(Workspace.SamlRegistering);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_GotAuthTypeSaml(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GotAuthTypePin extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}

		@Override
		protected void register(WorkspaceSM SM, RegisterMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.register(msg);
			} 
			finally 
			{
				SM.setState(Workspace.PinRegistering);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_GotAuthTypePin(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GotAuthTypeSessionToken extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.clearData();
			} 
			finally 
			{
				SM.setState(Workspace.Unset);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}

		@Override
		protected void sessionTokenRegister(WorkspaceSM SM, SessionTokenRegisterMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.sessionTokenRegister(msg);
			} 
			finally 
			{
				SM.setState(Workspace.SessionTokenRegistering);
				SM.getState().entry(SM);
			}
		}

		private Workspace_GotAuthTypeSessionToken(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GettingAuthTypeFailed extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * The only handler of its own in this state. A networkError here falls to
		 * Workspace_Default, which calls handleError and stays.
		 */
		@Override
		protected void gotAuthTypeFailure(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.Unset);
			SM.getState().entry(SM);
		}

		private Workspace_GettingAuthTypeFailed(String S, int id)
		{
			super(S, id);
		}
	}

	private static final class Workspace_GettingAuthType extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		@Override
		protected void gotAuthTypePin(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GotAuthTypePin);
			SM.getState().entry(SM);
		}

		@Override
		protected void gotAuthTypeSaml(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GotAuthTypeSaml);
			SM.getState().entry(SM);
		}

		@Override
		protected void gotAuthTypeSessionToken(WorkspaceSM SM)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GotAuthTypeSessionToken);
			SM.getState().entry(SM);
		}

		/**
		 * A network error while waiting for the auth type goes to GettingAuthTypeFailed with no
		 * handleError call.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			SM.getState().exit(SM);
			SM.setState(Workspace.GettingAuthTypeFailed);
			SM.getState().entry(SM);
		}
	
		private Workspace_GettingAuthType(String S, int id)
		{
			super(S, id);
		}
	}

	/**
	 * Package-visible, unlike the other concrete states, and the start state chosen by the
	 * one-argument constructor.
	 */
	static final class Workspace_Unset extends Workspace_Default
	{
		private static final long serialVersionUID = 0x1L;

		/**
		 * Runs on every return to Unset, such as after a cancel or reprovision, and always after
		 * that transition's action has finished.
		 */
		@Override
		protected void entry(WorkspaceSM SM)
		{
			SM.getOwner().makePersistent();
		}

		@Override
		protected void getAuthType(WorkspaceSM SM, AuthTypeMsg msg)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.proto.getAuthType(msg);
			} 
			finally 
			{
				SM.setState(Workspace.GettingAuthType);
				SM.getState().entry(SM);
			}
		}
	
		private Workspace_Unset(String S, int id)
		{
			super(S, id);
		}
	}

	/**
	 * Every concrete state extends this class. Its Default and its handlers for block, lock,
	 * notify, deviceCompliant, networkError, completionConfirmed and managedClientPolicyApplied
	 * apply wherever a state does not override them.
	 */
	protected static class Workspace_Default extends WorkspaceImplState
	{
		private static final long serialVersionUID = 0x1L;

		protected Workspace_Default(String S, int id)
		{
			super(S, id);
		}

		/**
		 * Loopback for unexpected events: the state is saved, cleared while handleGotWrongState
		 * runs, then restored in finally, with no exit or entry. Timers keep running and entry
		 * actions are not repeated. Example: gotEula in Unset calls handleGotWrongState and leaves
		 * the machine in Unset without another makePersistent.
		 */
		@Override
		protected void Default(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			WorkspaceImplState S = SM.getState();
			SM.clearState();
			try 
			{
				X.handleGotWrongState();
			} 
			finally 
			{
				SM.setState(S);
			}
		}

		/**
		 * The current state's exit runs first, so a timer state stops its timer and
		 * ProfileCreatedDisabledOutSide shows its icon before blockProfile runs. Sent while
		 * already Blocked, it exits and re-enters Blocked and calls blockProfile again.
		 */
		@Override
		protected void block(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.blockProfile(S1, "profileBlocked");
			} 
			finally 
			{
				SM.setState(Workspace.Blocked);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Replaces the wrong-state fallback with a no-op, so this event is ignored silently
		 * everywhere except ProvisioningCompleted.
		 */
		@Override
		protected void completionConfirmed(WorkspaceSM SM)
		{
		}

		/**
		 * Leads to ProfileEnabled from any state, including states in the middle of provisioning
		 * such as GettingEula.
		 */
		@Override
		protected void deviceCompliant(WorkspaceSM SM)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try
			{
				X.unblockProfile();
			} 
			finally 
			{
				SM.setState(Workspace.ProfileEnabled);
				SM.getState().entry(SM);
			}
		}

		/**
		 * Same shape as block; only the tag passed to blockProfile and the target state differ.
		 */
		@Override
		protected void lock(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.blockProfile(S1, "profileLocked");
			} 
			finally 
			{
				SM.setState(Workspace.Locked);
				SM.getState().entry(SM);
			}
		}

		@Override
		protected void managedClientPolicyApplied(WorkspaceSM SM)
		{
		}

		/**
		 * Same save, clear and restore loopback as Default, but it calls handleError with S1.
		 * Every timer state overrides networkError, so this loopback never runs in a state with a
		 * running timer.
		 */
		@Override
		protected void networkError(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			WorkspaceImplState S = SM.getState();
			SM.clearState();
			try 
			{
				X.handleError(S1);
			} 
			finally 
			{
				SM.setState(S);
			}
		}

		@Override
		protected void notify(WorkspaceSM SM, String S1)
		{
			WorkspaceImpl X = SM.getOwner();
			SM.getState().exit(SM);
			SM.clearState();
			try 
			{
				X.blockProfile(S1, "deviceNonCompliant");
			} 
			finally 
			{
				SM.setState(Workspace.Notified);
				SM.getState().entry(SM);
			}
		}
	}

	/**
	 * Holds the shared state singletons. Ids run from 0x0 to 0x35 in the same order as _States,
	 * and each name string is what getName reports in error messages.
	 */
	abstract static class Workspace 
	{
		public final static Workspace_Unset Unset = new Workspace_Unset("Workspace.Unset", 0x0);
		public final static Workspace_GettingAuthType GettingAuthType = new Workspace_GettingAuthType("Workspace.GettingAuthType", 0x1);
		public final static Workspace_GettingAuthTypeFailed GettingAuthTypeFailed = new Workspace_GettingAuthTypeFailed("Workspace.GettingAuthTypeFailed", 0x2);
		public final static Workspace_GotAuthTypeSessionToken GotAuthTypeSessionToken = new Workspace_GotAuthTypeSessionToken("Workspace.GotAuthTypeSessionToken", 0x3);
		public final static Workspace_GotAuthTypePin GotAuthTypePin = new Workspace_GotAuthTypePin("Workspace.GotAuthTypePin", 0x4);
		public final static Workspace_GotAuthTypeSaml GotAuthTypeSaml = new Workspace_GotAuthTypeSaml("Workspace.GotAuthTypeSaml", 0x5);
		public final static Workspace_SessionTokenRegistering SessionTokenRegistering = new Workspace_SessionTokenRegistering("Workspace.SessionTokenRegistering", 0x6);
		public final static Workspace_SamlRegistering SamlRegistering = new Workspace_SamlRegistering("Workspace.SamlRegistering", 0x7);
		public final static Workspace_PinRegistering PinRegistering = new Workspace_PinRegistering("Workspace.PinRegistering", 0x8);
		public final static Workspace_AfwAccountNotAttached AfwAccountNotAttached = new Workspace_AfwAccountNotAttached("Workspace.AfwAccountNotAttached", 0x9);
		public final static Workspace_RegisterationFailure RegisterationFailure = new Workspace_RegisterationFailure("Workspace.RegisterationFailure", 0xa);
		public final static Workspace_GettingEula GettingEula = new Workspace_GettingEula("Workspace.GettingEula", 0xb);
		public final static Workspace_AcceptingEula AcceptingEula = new Workspace_AcceptingEula("Workspace.AcceptingEula", 0xc);
		public final static Workspace_GettingPolicy GettingPolicy = new Workspace_GettingPolicy("Workspace.GettingPolicy", 0xd);
		public final static Workspace_ProfileCreating ProfileCreating = new Workspace_ProfileCreating("Workspace.ProfileCreating", 0xe);
		public final static Workspace_ProfileCreatedDisabled ProfileCreatedDisabled = new Workspace_ProfileCreatedDisabled("Workspace.ProfileCreatedDisabled", 0xf);
		public final static Workspace_FetchingAfwAuthToken FetchingAfwAuthToken = new Workspace_FetchingAfwAuthToken("Workspace.FetchingAfwAuthToken", 0x10);
		public final static Workspace_CreatingAfwAccountProfile CreatingAfwAccountProfile = new Workspace_CreatingAfwAccountProfile("Workspace.CreatingAfwAccountProfile", 0x11);
		public final static Workspace_AfwAccountProfileCreationFailed AfwAccountProfileCreationFailed = new Workspace_AfwAccountProfileCreationFailed("Workspace.AfwAccountProfileCreationFailed", 0x12);
		public final static Workspace_ProfileCreatedDisabledOutSide ProfileCreatedDisabledOutSide = new Workspace_ProfileCreatedDisabledOutSide("Workspace.ProfileCreatedDisabledOutSide", 0x13);
		public final static Workspace_RequestingUserPermission RequestingUserPermission = new Workspace_RequestingUserPermission("Workspace.RequestingUserPermission", 0x14);
		public final static Workspace_QueryingGoogleAccount QueryingGoogleAccount = new Workspace_QueryingGoogleAccount("Workspace.QueryingGoogleAccount", 0x15);
		public final static Workspace_QueryGoogleAccountNotExist QueryGoogleAccountNotExist = new Workspace_QueryGoogleAccountNotExist("Workspace.QueryGoogleAccountNotExist", 0x16);
		public final static Workspace_CreatingGoogleAccount CreatingGoogleAccount = new Workspace_CreatingGoogleAccount("Workspace.CreatingGoogleAccount", 0x17);
		public final static Workspace_GoogleAccountCreated GoogleAccountCreated = new Workspace_GoogleAccountCreated("Workspace.GoogleAccountCreated", 0x18);
		public final static Workspace_GoogleAccountCreatedAlreadyExists GoogleAccountCreatedAlreadyExists = new Workspace_GoogleAccountCreatedAlreadyExists("Workspace.GoogleAccountCreatedAlreadyExists", 0x19);
		public final static Workspace_QueryGoogleAccountExists QueryGoogleAccountExists = new Workspace_QueryGoogleAccountExists("Workspace.QueryGoogleAccountExists", 0x1a);
		public final static Workspace_GoogleAccountCreationFailed GoogleAccountCreationFailed = new Workspace_GoogleAccountCreationFailed("Workspace.GoogleAccountCreationFailed", 0x1b);
		public final static Workspace_CreatingAccount CreatingAccount = new Workspace_CreatingAccount("Workspace.CreatingAccount", 0x1c);
		public final static Workspace_AccountCreated AccountCreated = new Workspace_AccountCreated("Workspace.AccountCreated", 0x1d);
		public final static Workspace_ManagedClientEnrolment ManagedClientEnrolment = new Workspace_ManagedClientEnrolment("Workspace.ManagedClientEnrolment", 0x1e);
		public final static Workspace_ManagedClientGcmRegistering ManagedClientGcmRegistering = new Workspace_ManagedClientGcmRegistering("Workspace.ManagedClientGcmRegistering", 0x1f);
		public final static Workspace_ManagedClientGcmRegistered ManagedClientGcmRegistered = new Workspace_ManagedClientGcmRegistered("Workspace.ManagedClientGcmRegistered", 0x20);
		public final static Workspace_ManagedClientGcmRegFailed ManagedClientGcmRegFailed = new Workspace_ManagedClientGcmRegFailed("Workspace.ManagedClientGcmRegFailed", 0x21);
		public final static Workspace_ManagedClientSendDeviceInfo ManagedClientSendDeviceInfo = new Workspace_ManagedClientSendDeviceInfo("Workspace.ManagedClientSendDeviceInfo", 0x22);
		public final static Workspace_SendingManagedClientDeviceInfoFailed SendingManagedClientDeviceInfoFailed = new Workspace_SendingManagedClientDeviceInfoFailed("Workspace.SendingManagedClientDeviceInfoFailed", 0x23);
		public final static Workspace_ManagedClientRequestPolicy ManagedClientRequestPolicy = new Workspace_ManagedClientRequestPolicy("Workspace.ManagedClientRequestPolicy", 0x24);
		public final static Workspace_ManagedClientApplyPolicy ManagedClientApplyPolicy = new Workspace_ManagedClientApplyPolicy("Workspace.ManagedClientApplyPolicy", 0x25);
		public final static Workspace_ManagedClientSDPEnrollment ManagedClientSDPEnrollment = new Workspace_ManagedClientSDPEnrollment("Workspace.ManagedClientSDPEnrollment", 0x26);
		public final static Workspace_ManagedClientEnrolmentCompleted ManagedClientEnrolmentCompleted = new Workspace_ManagedClientEnrolmentCompleted("Workspace.ManagedClientEnrolmentCompleted", 0x27);
		public final static Workspace_ManagedClientRegistrationFailed ManagedClientRegistrationFailed = new Workspace_ManagedClientRegistrationFailed("Workspace.ManagedClientRegistrationFailed", 0x28);
		public final static Workspace_GcmRegistering GcmRegistering = new Workspace_GcmRegistering("Workspace.GcmRegistering", 0x29);
		public final static Workspace_GcmRegistrationFailed GcmRegistrationFailed = new Workspace_GcmRegistrationFailed("Workspace.GcmRegistrationFailed", 0x2a);
		public final static Workspace_GcmRegistered GcmRegistered = new Workspace_GcmRegistered("Workspace.GcmRegistered", 0x2b);
		public final static Workspace_SendingDeviceInfo SendingDeviceInfo = new Workspace_SendingDeviceInfo("Workspace.SendingDeviceInfo", 0x2c);
		public final static Workspace_SendingDeviceInfoFailed SendingDeviceInfoFailed = new Workspace_SendingDeviceInfoFailed("Workspace.SendingDeviceInfoFailed", 0x2d);
		public final static Workspace_AccountCreationFailed AccountCreationFailed = new Workspace_AccountCreationFailed("Workspace.AccountCreationFailed", 0x2e);
		public final static Workspace_ManagedDeviceSDPEnrollment ManagedDeviceSDPEnrollment = new Workspace_ManagedDeviceSDPEnrollment("Workspace.ManagedDeviceSDPEnrollment", 0x2f);
		public final static Workspace_ProvisioningCompleted ProvisioningCompleted = new Workspace_ProvisioningCompleted("Workspace.ProvisioningCompleted", 0x30);
		public final static Workspace_ProfileEnabling ProfileEnabling = new Workspace_ProfileEnabling("Workspace.ProfileEnabling", 0x31);
		public final static Workspace_ProfileEnabled ProfileEnabled = new Workspace_ProfileEnabled("Workspace.ProfileEnabled", 0x32);
		public final static Workspace_Notified Notified = new Workspace_Notified("Workspace.Notified", 0x33);
		public final static Workspace_Blocked Blocked = new Workspace_Blocked("Workspace.Blocked", 0x34);
		public final static Workspace_Locked Locked = new Workspace_Locked("Workspace.Locked", 0x35);
	}

	/**
	 * Declares one handler per event, plus entry and exit. Every event handler falls back to
	 * Default, and entry and exit do nothing unless overridden.
	 */
	public abstract static class WorkspaceImplState extends State
	{
		protected WorkspaceImplState(String S, int id)
		{
			super(S, id);
		}

		/**
		 * This throws TransitionUndefinedException with the state name and the recorded transition name. Workspace_Default
		 * overrides it, so for the states shown it is only reached through a subclass that
		 * bypasses that override.
		 */
		protected void Default(WorkspaceSM SM)
		{
			throw new TransitionUndefinedException("State: " + SM.getState().getName() + ", Transition: " + SM.getTransition());
		}

		protected void EulaConfirmed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void NoEula(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void accountCreated(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void afwAccountNotAttachedError(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void afwProfileCreated(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void afwProfileCreationFailed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void backButtonPressedOnGoogleProvisioningPage(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void block(WorkspaceSM SM, String S1)
		{
			Default(SM);
		}

		protected void cancelWorkProfileCreation(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void completionConfirmed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void createAccountFailed(WorkspaceSM SM)
		{
			Default(SM);
		}

		/**
		 * Like every message-carrying event, the fallback passes only SM to Default, so msg is
		 * discarded in states that do not handle it.
		 */
		protected void createGoogleAccount(WorkspaceSM SM, IWorkspaceRestProtocol.CreateGoogleAccountMsg msg)
		{
			Default(SM);
		}

		protected void creatingAccount(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void creatingAfwProfile(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void deviceCompliant(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gcmRegistered(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gcmRegistrationFailed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void getAuthType(WorkspaceSM SM, AuthTypeMsg msg)
		{
			Default(SM);
		}

		protected void googleAccountCreated(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void googleAccountCreatedAlreadyExists(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void googleAccountCreationFailed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void googleAccountExists(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotAfwAuthToken(WorkspaceSM SM, IWorkspaceRestProtocol.QueryAfwAuthToken token)
		{
			Default(SM);
		}

		protected void gotAuthTypeFailure(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotAuthTypePin(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotAuthTypeSaml(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotAuthTypeSessionToken(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotDeviceInfo(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void gotEula(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void lock(WorkspaceSM SM, String S1)
		{
			Default(SM);
		}

		protected void managedClientPolicyApplied(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void networkError(WorkspaceSM SM, String S1)
		{
			Default(SM);
		}

		protected void notify(WorkspaceSM SM, String S1)
		{
			Default(SM);
		}

		protected void policyRecieved(WorkspaceSM SM, PolicyMsg msg)
		{
			Default(SM);
		}

		protected void profileCreated(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void profileRemoved(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void provisioningComplete(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void queryGoogleAccountExists(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void queryGoogleAccountNotExist(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void queryingGoogleAccount(WorkspaceSM SM, IWorkspaceRestProtocol.QueryGoogleAccountMsg msg)
		{
			Default(SM);
		}

		protected void register(WorkspaceSM SM, RegisterMsg msg)
		{
			Default(SM);
		}

		protected void registerGcm(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void reprovision(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void requestUserPermission(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void samlAssertionFailed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void samlRegister(WorkspaceSM SM, SamlRegisterMsg msg)
		{
			Default(SM);
		}

		protected void sdpEnrolled(WorkspaceSM SM)
		{
			Default(SM);
		}

		/**
		 * Outside ManagedClientSDPEnrollment, the S1 text is dropped here because Default takes
		 * only the machine.
		 */
		protected void sdpEnrolmentLimitReached(WorkspaceSM SM, String S1)
		{
			Default(SM);
		}

		protected void sdpNotAllowed(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void sendDeviceInfo(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void sessionTokenRegister(WorkspaceSM SM, SessionTokenRegisterMsg msg)
		{
			Default(SM);
		}

		protected void startManagedClientProvision(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void startManagedDeviceProvision(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void startSDP3Provision(WorkspaceSM SM)
		{
			Default(SM);
		}

		protected void timedOut(WorkspaceSM SM)
		{
			Default(SM);
		}

		/**
		 * Transitions call this after setState, and enterStartState calls it for the current
		 * state. States with work to do on arrival override it.
		 */
		protected void entry(WorkspaceSM SM)
		{
		}

		/**
		 * Every leaving transition calls this before the state is changed or cleared. Only the
		 * five timer states and ProfileCreatedDisabledOutSide override it.
		 */
		protected void exit(WorkspaceSM SM)
		{
		}
	}
}
