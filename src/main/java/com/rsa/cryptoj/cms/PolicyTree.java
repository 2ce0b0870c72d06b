package com.rsa.cryptoj.cms;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Policy tree with one node list per depth (0 to maxDepth) and a set of the nodes whose parent
 * holds anyPolicy; removals must keep all three structures in step.
 */
@SuppressWarnings("unchecked")
final class PolicyTree {
	private static final ObjectIdentifier anyPolicy =
		AlgorithmOid.ANY_POLICY.toObjectIdentifier();

	private PolicyNodeImpl root;
	private final int maxDepth;
	private final Set<PolicyNodeImpl> anyPolicyChildren;
	private final List<PolicyNodeImpl> [] levels;

	/**
	 * Constructor.
	 * 
	 * Sets up the tree with a root node and a list which points to all
	 * of the policy nodes at each level.
	 * 
	 * @param depth the depth of this tree
	 */
	PolicyTree(int depth) {
		
		// The root holds anyPolicy and expects only anyPolicy.
		Set<ObjectIdentifier> expectedSet = new HashSet<>();
		expectedSet.add(anyPolicy);

		// Depth of this tree:
		maxDepth = depth;

		// Convenience set used to track "any" children:
		anyPolicyChildren = new HashSet<>();

		root = new PolicyNodeImpl(
			null,
			anyPolicy,
			new HashSet<PolicyQualifierInfo>(),
			false,
			expectedSet);

		// One list per tree level:
		levels = new ArrayList[maxDepth + 1];
		// Inclusive bound: a depth of 3 gives four lists, levels 0 to 3.
		for (int i = 0; i <= maxDepth; i++) {
			levels[i] = new ArrayList<>();
		}
		// Put the root node at level 0:
		levels[0].add(root);

	}

	/**
	 * Children are added before their parent, so removeSubtree removes each node only after all
	 * its descendants, and the root, if included, last.
	 */
	private void collectPostOrder(PolicyNodeImpl node, List<PolicyNodeImpl> nodes) {

		Iterator<PolicyNodeImpl> it = node.getChildren();
		while (it.hasNext()) {
			collectPostOrder(it.next(), nodes);
		}
		nodes.add(node);
	}

	/**
	 * Policy ids of the nodes directly under an anyPolicy node; repeated ids collapse into one.
	 */
	private Set<ObjectIdentifier> leafPolicyIds() {

		Set<ObjectIdentifier> ids = new HashSet<>();
		for (PolicyNodeImpl node : anyPolicyChildren) {
			ids.add(node.getPolicyObject());
		}
		return ids;
	}

	/**
	 * Get the root node from this tree.
	 * 
	 * @param finalize - indicates whether the policy tree needs to be
	 * finalized (true indicates yes)
	 * @return the {@link PolicyNode} root node of this tree
	 */
	PolicyNode getRootNode(boolean finalize) {
		// Freezes only on request; an empty tree returns null.
		if (root != null && finalize) {
			root.freeze();
		}
		return root;
	}

	/**
	 * Get all of the nodes at a given level of the tree.
	 * 
	 * @param level the level of the tree
	 * @return list of {@link PolicyNodeImpl} nodes at this level of the tree
	 */
	List<PolicyNodeImpl> getLevel(int level) {
		// The level must lie in 0 to maxDepth, or the array access throws.
		return levels[level];
	}

	/**
	 * Prune all nodes from this tree.
	 */
	void clearRoot() {
		if (isEmpty() == false) {
			removeSubtree(root);
		}
	}

	/**
	 * Delete a node from this tree.
	 * 
	 * Removes the node and any membership to the levels or
	 * anyPolicyChildren collections
	 * 
	 * @param node the {@link PolicyNodeImpl} node to remove
	 */
	void removeNode(PolicyNodeImpl node) {

		// Only this node is unlinked; its children are left to the caller, as removeSubtree does.
		levels[node.getDepth()].remove(node);
		anyPolicyChildren.remove(node);
		// The root has no parent to detach from; removing it empties the tree.
		if (node.getDepth() == 0) {
			root = null;
		} else {
			node.detach();
		}

	}

	/**
	 * Create a node with a given policy id and add it as a child to
	 * a parent node.
	 * 
	 * @param parent the parent node to this node
	 * @param policy the name of the policy
	 * @param qualifiers the policy qualifiers attached to this policy
	 * @param critical the criticality of this node from the cert
	 * @param expected - the expected policy set of the node
	 */
	void addChildWithPolicy(
		PolicyNodeImpl parent,
		ObjectIdentifier policy,
		Set<? extends PolicyQualifierInfo> qualifiers,
		boolean critical,
		ObjectIdentifier expected) {

		Set<ObjectIdentifier> expectedSet = new HashSet<>();
		expectedSet.add(expected);
		addChildWithPolicies(parent, policy, qualifiers, critical, expectedSet);

	}

	/**
	 * Create a node with a given policy id and add it as a child to
	 * a parent node.
	 * 
	 * @param parent the parent node to this node
	 * @param policy - the name of the policy
	 * @param qualifiers - the policy qualifiers attached to this policy
	 * @param critical - the criticality of this node from the cert
	 * @param expectedSet - the expected policy set (list) of the node
	 */
	void addChildWithPolicies(
		PolicyNodeImpl parent,
		ObjectIdentifier policy,
		Set<? extends PolicyQualifierInfo> qualifiers,
		boolean critical,
		Set<ObjectIdentifier> expectedSet) {

		PolicyNodeImpl child =
			new PolicyNodeImpl(parent, policy, qualifiers, critical, expectedSet);

		// Add mapping to the child node at the appropriate level
		List<PolicyNodeImpl> nodes = levels[child.getDepth()];
		nodes.add(child);

		// Only children of an anyPolicy parent are tracked in anyPolicyChildren.
		if (parent.getPolicyObject().equals(anyPolicy) == true) {
			anyPolicyChildren.add(child);
		}

	}

	/**
	 * Intersect the given policies with the current policies in the
	 * tree.
	 * 
	 * @param requestedPolicies the policies requested
	 */
	void intersectPolicies(Set<ObjectIdentifier> requestedPolicies) {

		if (isEmpty() == true) {
			// No prune needed.
			return;
		}

		// Copied so the caller's set is never changed; a request of exactly {anyPolicy} becomes
		// empty and leaves the tree as is.
		Set<ObjectIdentifier> requested = new HashSet<>(requestedPolicies);
		if (requestedPolicies.size() == 1) {
			requested.remove(anyPolicy);
		}

		if (requested.isEmpty() == true) {
			return;
		}

		// Drop children of anyPolicy whose policy was not requested:
		for (PolicyNodeImpl node : new HashSet<>(anyPolicyChildren)) {
			// Iterates a copy because removeSubtree removes entries from anyPolicyChildren.
			if (node.getPolicyObject().equals(anyPolicy) == false &&
				requested.contains(node.getPolicyObject()) == false) {

				removeSubtree(node);
			}
		}

		// Replace anyPolicy leaves with the requested policies not yet present
		// (iterates a copy, since the level is modified inside the loop):
		for (PolicyNodeImpl node : new ArrayList<>(levels[maxDepth])) {
			if (node.getPolicyObject().equals(anyPolicy) == true) {
				if (requested.isEmpty() == false) {
					// Replacement nodes keep the anyPolicy node's qualifiers and criticality and
					// expect only their own policy.
					Set<? extends PolicyQualifierInfo> qualifiers = node.getPolicyQualifiers();
					// Recomputed for each leaf, so it reflects children added while handling
					// earlier leaves.
					Set<ObjectIdentifier> leaves = leafPolicyIds();

					for (ObjectIdentifier policy : requested) {
						if (leaves.contains(policy) == false) {
							// Added under the leaf's parent, so the new nodes sit at maxDepth
							// beside it.
							addChildWithPolicy(
								(PolicyNodeImpl) node.getParent(),
								policy,
								qualifiers,
								node.isCritical(),
								policy);
						}
					}
					// Delete this node:
					removeNode(node);
				}
			}
		}

		// Force pruning:
		pruneLevel(maxDepth - 1);

	}

	/**
	 * Prune the given level of the tree after removal of a node.
	 * 
	 * @param depth the depth to prune
	 */
	void pruneLevel(int depth) {

		// Starts at the deepest non-empty level at or above depth. Each childless node there is
		// removed, then its parent, stopping at the first ancestor that still has children; a
		// chain reaching the root empties the tree.
		List<PolicyNodeImpl> nodes = new ArrayList<>(levels[depth]);
		while (nodes.isEmpty() == true && depth > 0) {
			depth--;
			nodes = new ArrayList<>(levels[depth]);
		}

		for (PolicyNodeImpl node : nodes) {
			for (int i = depth; i > -1; i--) {
				if (node.getChildren().hasNext() == true) {
					break;
				}
				PolicyNodeImpl parent = (PolicyNodeImpl) node.getParent();
				removeNode(node);
				node = parent;
			}
		}

	}

	/**
	 * Removes the node and every descendant; passing the root empties the tree.
	 */
	void removeSubtree(PolicyNodeImpl node) {
		
		List<PolicyNodeImpl> nodes = new ArrayList<>();
		collectPostOrder(node, nodes);
		for (PolicyNodeImpl current : nodes) {
			removeNode(current);
		}

	}

	/**
	 * Determine whether this tree is empty.
	 * 
	 * @return <code>true</code> if this tree is empty and <code>false</code> otherwise
	 */
	boolean isEmpty() {
		return root == null;
	}

}
