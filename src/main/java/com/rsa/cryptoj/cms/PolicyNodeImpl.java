package com.rsa.cryptoj.cms;

import java.security.cert.PolicyNode;
import java.security.cert.PolicyQualifierInfo;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * {@link PolicyNode} implementation.
 */
final class PolicyNodeImpl implements PolicyNode {
  private static final String IMMUTABLE_MESSAGE = "Policy node is immutable.";

  private final Set<PolicyNodeImpl> children;

  private final int depth;

  private final Set<? extends PolicyQualifierInfo> qualifierSet;

  private final boolean critical;
  private final PolicyNode parent;

  private final ObjectIdentifier policy;
  /**
   * Not final, because setExpectedPolicies replaces it.
   */
  private Set<ObjectIdentifier> expectedPolicies;

  private boolean frozen;

  /**
   * Attaches itself to parent on creation, so parent must be a PolicyNodeImpl that is not frozen;
   * otherwise this throws ClassCastException or UnsupportedOperationException. Qualifiers and
   * expected policies are copied, and null gives an empty set.
   */
  PolicyNodeImpl(PolicyNode parent,
                 ObjectIdentifier policy,
                 Set<? extends PolicyQualifierInfo> qualifierSet,
                 boolean critical,
                 Set<ObjectIdentifier> expectedPolicies) {
    this.parent = parent;
    this.policy = policy;
    this.qualifierSet =
      (qualifierSet == null) ? new HashSet<PolicyQualifierInfo>()
                             : new HashSet<PolicyQualifierInfo>(qualifierSet);
    this.critical = critical;
    this.expectedPolicies =
      (expectedPolicies == null) ? new HashSet<ObjectIdentifier>()
                                 : new HashSet<ObjectIdentifier>(expectedPolicies);

    int depth;
    // Depth counts from the root at 0, so a child of the root has depth 1.
    if (parent == null) {
      depth = 0;
    } else {
      // Automatically attach at creation.
      ((PolicyNodeImpl)this.parent).addChild(this);

      // Else depth is parent depth + 1.
      depth = this.parent.getDepth() + 1;
    }
    this.depth = depth;

    this.children = new HashSet<>();
  }

  /**
   * Forces immutability. Recursively freezes this node and all its child nodes.
   */
  void freeze() {
    // Freezing is one-way; no method clears frozen.
    frozen = true;

    for (PolicyNodeImpl child : children) {
      child.freeze();
    }
  }

  /**
   * Adds the specified node to its children.
   *
   * @param child child node to add
   * @exception UnsupportedOperationException if this node is frozen
   */
  void addChild(PolicyNodeImpl child) {
    if (frozen) {
      throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
    }
    children.add(child);
  }

  /**
   * Sets the expected policies for this node.
   *
   * @param expectedPolicies expected policies
   * @exception UnsupportedOperationException if this node is frozen
   */
  void setExpectedPolicies(Set<ObjectIdentifier> expectedPolicies) {
    // Unlike the constructor, this stores the set without copying, so later changes by the caller
    // show up in this node.
    if (frozen) {
      throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
    }

    // Note that this could be the empty set which is semantically
    // equivalent to only anyPolicy.
    this.expectedPolicies = expectedPolicies;
  }

  /**
   * Indicates if this node allows the specified policy.
   *
   * @param policy object identifier
   * @return true if the specified policy is allowed, false otherwise
   */
  boolean allowsPolicy(ObjectIdentifier policy) {
    // Simple cases
    if (expectedPolicies.isEmpty() ||
        expectedPolicies.contains(AlgorithmOid.anyPolicy.getObjectIdentifier())) {
      // An empty set counts the same as anyPolicy.
      return true;
    }

    // Must contain the specified policy.
    return expectedPolicies.contains(policy);
  }

  /**
   * Detach this node from its parent.
   *
   * @exception UnsupportedOperationException if this node is frozen
   */
  void detach() {
    if (frozen) {
      throw new UnsupportedOperationException(IMMUTABLE_MESSAGE);
    }

    // Only the parent's child set changes; this node keeps its parent and its depth.
    PolicyNode p = parent;
    if (p != null) {
      ((PolicyNodeImpl)p).children.remove(this);
    }
  }

  /**
   * Returns the internal set, not a copy.
   */
  public Set<ObjectIdentifier> getExpectedPolicyObjects() {
    return expectedPolicies;
  }

  public ObjectIdentifier getPolicyObject() {
    return policy;
  }

  //
  // java.security.cert.PolicyNode
  //

  /**
   * {@inheritDoc}
   */
  @Override
  public Iterator<PolicyNodeImpl> getChildren() {
    return children.iterator();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public int getDepth() {
    return depth;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<String> getExpectedPolicies() {
    // String copies in an unmodifiable set, so callers cannot change the node through it.
    Set<String> temp = new HashSet<String>();
    for (ObjectIdentifier oid : expectedPolicies) {
      temp.add(oid.toString());
    }

    return Collections.unmodifiableSet(temp);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public PolicyNode getParent() {
    return parent;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public Set<? extends PolicyQualifierInfo> getPolicyQualifiers() {
    // Read-only view of the set copied in the constructor.
    return Collections.unmodifiableSet(qualifierSet);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public String getValidPolicy() {
    return policy.toString();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public boolean isCritical() {
    return critical;
  }
}
