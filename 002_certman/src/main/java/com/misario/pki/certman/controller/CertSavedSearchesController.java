/*
 * Manages each logged-in user's saved certificate searches: fetch, list, save, delete and choose a
 * default. Each lookup by name or ID loads all of the current user's searches and filters them in
 * memory. A search owned by someone else is therefore reported as not found rather than returned
 * or deleted. Saving overwrites a same-named search of that user and makes the user's first search
 * the default. setDefault rewrites every one of the user's searches so that the matched one is the
 * default.
 */
package com.misario.pki.certman.controller;

import com.misario.pki.certman.model.certs.SavedCertificateSearch;
import com.misario.pki.certman.repositories.CertSearchRepository;
import com.misario.pki.certman.service.MongoUserDetailsService;
import com.misario.pki.certman.utils.UserUtils;

import io.swagger.v3.oas.annotations.Operation;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.server.ResponseStatusException;

@RestController
@RequestMapping("/certs/searches")
public class CertSavedSearchesController {
		
	/**
	 * Queried only by username here, so every result is already scoped to one owner.
	 */
	@Autowired
	CertSearchRepository certSearchRepo;
	@Autowired
	private MongoUserDetailsService userService;
	
	@Operation(summary = "Obtain a search for certificates from the name")
    @GetMapping("/{name}")
    public SavedCertificateSearch getSearch(
    		@PathVariable("name") String name) {
    	// Scoped to the caller's searches, with an exact, case-sensitive name match.
    	Optional<SavedCertificateSearch> search = findOwnSearchByName(name);
    	if (!search.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with name " + name);
    	return search.get();
    }
	
	@Operation(summary = "Obtain a search for certificates from the ID")
    @GetMapping("/byid/{id}")
    public SavedCertificateSearch getSearchByID(
    		@PathVariable("id") String id) {
    	Optional<SavedCertificateSearch> search = findOwnSearchById(id);
    	if (!search.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with ID " + id);
    	return search.get();
    }
	
	@Operation(summary = "Obtain all my searches")
    @GetMapping("/all")
    public List<SavedCertificateSearch> getAllSearchs() {
    	// Returns every search saved under the logged-in username, or an empty list.
    	String searchOwnersUsername = UserUtils.GetLoggedInUsername();
    	return certSearchRepo.findAllByUserName(searchOwnersUsername);
    }
	
	@Operation(summary = "Sets a saved search to be the default", hidden = false)
	@PostMapping("/setdefault/{name}")
	public SavedCertificateSearch setDefault(
			@PathVariable("name") String name) {
		// The owner comes from the login, not the request, so only the caller's searches are
		// changed.
		String searchOwnersUsername = UserUtils.GetLoggedInUsername();
		
		//check the name exists before going through and setting all to false
		if (!findOwnSearchByName(name).isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with name " + name + ". Cannot set this as the default");
		
		// Holds the saved copy of the search whose name matched, which is the one returned.
		SavedCertificateSearch updatedRecord = null;
		// Each search is written back, one save per search: with searches A, B and C and the name
		// B, B is saved as true and A and C as false, giving three writes.
		List<SavedCertificateSearch> allSearches = certSearchRepo.findAllByUserName(searchOwnersUsername);
		for (SavedCertificateSearch s:allSearches) {
			// The name comparison ignores case.
			if (name.compareToIgnoreCase(s.getName()) == 0) {
				s.setDefault(true); //set this one as the default
				updatedRecord = certSearchRepo.save(s);
			}
			else {
				s.setDefault(false);
				certSearchRepo.save(s);
			}
		}
		return updatedRecord;
	}
	
	@Operation(summary = "Saves a search for certificates. Overwrites any with the same name", hidden = false)
	@PostMapping("/save")
	public SavedCertificateSearch saveSearch(
			@RequestBody SavedCertificateSearch search) {
		
		//Check the record
		if (search.getName() == null || search.getName().length() == 0) throw new ResponseStatusException(HttpStatus.BAD_REQUEST, "Please provide a value for 'name'. A name is required to save a search");
		
		
		// Any userName in the body is replaced by the logged-in user, so a search cannot be saved
		// into another user's list.
		String searchOwnersUsername = UserUtils.GetLoggedInUsername();
		search.setUserName(searchOwnersUsername);
		// A missing default flag is stored as false.
		if (search.getDefault() == null) search.setDefault(false);
		
		
		//Check if we are overwriting
		Optional<SavedCertificateSearch> existingSearch = findOwnSearchByName(search.getName());
		if (existingSearch.isPresent()) {
			// Reusing the existing ID makes save replace that record instead of adding a second
			// search with the same name.
			search.setId(existingSearch.get().getId()); //overwrite the save
			return certSearchRepo.save(search);
		}
		
		//If we have no other saved searches, set this as the default
		List<SavedCertificateSearch> allSearches = certSearchRepo.findAllByUserName(searchOwnersUsername);
		// For example, when the user has no searches yet, the new one becomes the default even if
		// the body said false.
		if (allSearches.isEmpty() || allSearches.size() == 0) search.setDefault(true);

		//New save
		search.setId(null);
		// The ID is cleared just before this, so any client-supplied ID is dropped and the insert
		// creates a fresh record.
		return certSearchRepo.insert(search);
	}

	
	@Operation(summary = "Delete a search for certificates (given the search name)", hidden = false)
    @DeleteMapping("/{name}")
	public void deleteSearch(
			@PathVariable("name") String name) {
		Optional<SavedCertificateSearch> currentSearch = findOwnSearchByName(name);
		if (!currentSearch.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with name " + name + ". Nothing to delete");
		// Deletes by the ID of the caller's matched search, so another user's same-named search is
		// not touched.
		certSearchRepo.deleteById(currentSearch.get().getId());
	}
	
	@Operation(summary = "Delete a search for certificates (given the search ID)", hidden = false)
    @DeleteMapping("/byid/{id}")
	public void deleteSearchByID(
			@PathVariable("id") String id) {
		Optional<SavedCertificateSearch> currentSearch = findOwnSearchById(id);
		if (!currentSearch.isPresent()) throw new ResponseStatusException(HttpStatus.NOT_FOUND, "There is no saved search with ID " + id + ". Nothing to delete");
		// The ID was confirmed above to belong to the caller.
		certSearchRepo.deleteById(id);
	}
	
	/**
	 * Loads all of the caller's searches and returns the first exact name match, or an empty
	 * Optional.
	 */
	private Optional<SavedCertificateSearch> findOwnSearchByName(String name) {
		return certSearchRepo.findAllByUserName(UserUtils.GetLoggedInUsername()).stream()
				.filter(s -> name.equals(s.getName()))
				.findFirst();
	}
	
	/**
	 * Matches the ID only among the caller's own searches, so a foreign ID gives an empty result.
	 */
	private Optional<SavedCertificateSearch> findOwnSearchById(String id) {
		return certSearchRepo.findAllByUserName(UserUtils.GetLoggedInUsername()).stream()
				.filter(s -> id.equals(s.getId()))
				.findFirst();
	}
}
