/*
 * Holds Workflow documents in MongoDB, using inherited MongoRepository CRUD methods only.
 */
package com.misario.pki.certman.repositories;

import com.misario.pki.certman.model.workflows.Workflow;

import org.springframework.data.mongodb.repository.MongoRepository;

public interface WorkflowRepository extends MongoRepository<Workflow, String> {
}
